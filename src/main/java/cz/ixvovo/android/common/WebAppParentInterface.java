package cz.ixvovo.android.common;

/**
 * Base of the JavaScript bridges ("Android") of the map pages.
 */
public abstract class WebAppParentInterface {

    /**
     * A marker image as base64 PNG: departure_small, departure_big, arrival_small or arrival_big.
     */
    public abstract String getIconBase64Data(String icon);
}

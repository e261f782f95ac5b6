/*
 * Has no behaviour of its own; its nested interface declares one argument-less callback.
 */
package cz.ixvovo.android;

/**
 * Holds the callback of the track maps.
 */
public class ActivityTrackDetail {

    public interface OnTrackLoadCompleteListener {
        void onTrackLoadComplete();
    }
}

/*
 * Data-only reply holder wrapping one Pozice object in a public field.
 */
package cz.ixvovo.android.model;

/**
 * Reply of the web service, parsed by NetworkUtils.parse.
 */
public class CallPoziceResult {
    public Pozice Pozice;
}

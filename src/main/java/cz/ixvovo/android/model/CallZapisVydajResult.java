/*
 * Adds the Chyby string array to the Status inherited from CallRoot.
 */
package cz.ixvovo.android.model;

/**
 * Reply of zapisVydaj: Status 0 = saved, 18 = wrong VAT; Chyby lists the server's errors.
 */
public class CallZapisVydajResult extends CallRoot {
    public String[] Chyby;
}

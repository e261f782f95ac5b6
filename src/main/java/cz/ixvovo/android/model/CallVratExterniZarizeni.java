/*
 * Data-only reply holder carrying an ExterniZarizeni array in the field Zarizeni.
 */
package cz.ixvovo.android.model;

/**
 * Reply of the web service, parsed by NetworkUtils.parse.
 */
public class CallVratExterniZarizeni {
    public ExterniZarizeni[] Zarizeni;
}

/*
 * Holds one ExterniZarizeni in a field of a fragment with no view; callers set it and read it
 * back.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cz.ixvovo.android.model.ExterniZarizeni;

/**
 * Headless retained fragment that keeps the dashboard's current external unit across view
 * recreation.
 */
public class RetainedAktualniZarizeniFragment extends Fragment {

    private ExterniZarizeni aktualniZarizeni;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance and its field through configuration changes such as
        // rotation, but not after the process ends.
        setRetainInstance(true);
    }

    public ExterniZarizeni getAktualniZarizeni() {
        return aktualniZarizeni;
    }

    public void setAktualniZarizeni(ExterniZarizeni aktualniZarizeni) {
        this.aktualniZarizeni = aktualniZarizeni;
    }
}

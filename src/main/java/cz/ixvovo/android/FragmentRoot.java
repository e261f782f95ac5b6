/*
 * Gives the vehicle fragments one way to read the current vehicle through VozidloMeta, and a hook
 * the host calls when it changes.
 */
package cz.ixvovo.android;

import android.support.v4.app.Fragment;

import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.provider.VozidloMeta;

/**
 * Base of the fragments that show the current vehicle's data.
 */
public abstract class FragmentRoot extends Fragment {

    /**
     * The current vehicle, the same object until another one is chosen.
     */
    public Vozidlo getVehicle() {
        return VozidloMeta.getVybraneVozidlo();
    }

    /**
     * Another vehicle became current: reload what is shown.
     */
    public abstract void onUnitChanged();
}

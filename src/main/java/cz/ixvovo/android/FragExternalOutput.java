/*
 * Builds a single-button AlertDialog titled with the unit's Nazev and showing its getStateText,
 * using the ExterniZarizeni that newInstance serialised into the fragment's arguments.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.ixvovo.android.model.ExterniZarizeni;

/**
 * Dialog with an external unit's name and state.
 */
public class FragExternalOutput extends DialogFragment {

    public static FragExternalOutput newInstance(ExterniZarizeni zarizeni) {
        FragExternalOutput fragment = new FragExternalOutput();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field so the dialog can be rebuilt after the
        // fragment is recreated.
        args.putSerializable("zarizeni", zarizeni);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ExterniZarizeni zarizeni = (ExterniZarizeni) getArguments().getSerializable("zarizeni");
        return new AlertDialog.Builder(getActivity())
                .setTitle(zarizeni.Nazev)
                .setMessage(zarizeni.getStateText())
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}

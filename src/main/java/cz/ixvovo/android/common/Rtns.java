/*
 * Builds an AlertDialog on the given Context and shows it at once, with a title resource, a
 * message and an OK button that only closes it.
 */
package cz.ixvovo.android.common;

import android.app.AlertDialog;
import android.content.Context;

import cz.ixvovo.android.R;

/**
 * Plain alert dialogs with an OK button.
 */
public class Rtns {

    public static void ShowAlertDialog(int titleResId, int msgResId, Context ctx) {
        // Resolves the resource to text and delegates, so both overloads show the same dialog.
        ShowAlertDialog(titleResId, ctx.getString(msgResId), ctx);
    }

    public static void ShowAlertDialog(int titleResId, String message, Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}

/*
 * Keeps at most one progress DialogFragment, remembered in progress together with the
 * FragmentManager that added it, and adds alert DialogFragments on request. Every public call
 * wraps its work in a Runnable and passes it to onMainThread, so the progress and progressFm
 * fields are only read and written on the main thread. changeMessage either updates the live
 * dialog or dismisses the old fragment and adds a new one, and both it and dismissProgressDialog
 * go through dismiss. The fragments read their message and title resource ids from their argument
 * Bundle, which survives their recreation.
 */
package cz.ixvovo.android.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import cz.ixvovo.android.R;

/**
 * The app's progress dialog (one at a time) and alert dialogs, as support DialogFragments.
 * Calls from a background thread run on the main thread in the order made.
 */
public enum DialogHelper {
    INSTANCE;

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The progress fragment added last, or null after dismiss; progressFm is set alongside it and
     * is not cleared by dismiss.
     */
    private ProgressFragment progress;
    private FragmentManager progressFm;

    private void onMainThread(Runnable task) {
        // Looper identity decides the path: on the main thread the task runs synchronously, so the
        // caller sees the field changes before it returns, while other threads only queue it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * Shows the progress dialog with the message, or changes the message of the one shown.
     */
    public void changeMessage(final int msgResId, final FragmentManager fm) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // The live dialog is reused only when it belongs to the same manager and already
                // exists; getDialog stays null until the queued add has created it, so a second
                // call right after the first replaces the fragment instead.
                if (progress != null && progressFm == fm && progress.getDialog() != null) {
                    ((ProgressDialog) progress.getDialog()).setMessage(progress.getString(msgResId));
                    return;
                }
                // Removing the previous fragment first keeps the one-dialog rule even when the
                // manager changes.
                dismiss();
                // A destroyed manager takes no transaction; progress is already null from dismiss,
                // so nothing stays tracked.
                if (fm.isDestroyed()) {
                    return;
                }
                progress = new ProgressFragment();
                progressFm = fm;
                Bundle args = new Bundle();
                args.putInt(ARG_MESSAGE, msgResId);
                progress.setArguments(args);
                // The add is committed asynchronously and allows state loss, so this also runs
                // after the activity saved its state.
                fm.beginTransaction().add(progress, "progress").commitAllowingStateLoss();
            }
        });
    }

    public void dismissProgressDialog() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * Removes the progress fragment in a transaction queued after the one that added it, so a
     * dialog that is not shown yet goes too.
     */
    private void dismiss() {
        // progressFm is non-null whenever progress is, because changeMessage sets both together.
        if (progress != null && !progressFm.isDestroyed()) {
            progressFm.beginTransaction().remove(progress).commitAllowingStateLoss();
        }
        // Cleared even when the manager was destroyed, so the next changeMessage always starts a
        // new fragment.
        progress = null;
    }

    public void showAlertDialog(final int msgResId, final int titleResId, final String tag, final FragmentManager fm) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                AlertFragment alert = new AlertFragment();
                Bundle args = new Bundle();
                args.putInt(ARG_MESSAGE, msgResId);
                args.putInt(ARG_TITLE, titleResId);
                alert.setArguments(args);
                // Every call adds a new fragment under the tag, so two calls with the same tag
                // show two dialogs.
                fm.beginTransaction().add(alert, tag).commitAllowingStateLoss();
            }
        });
    }

    public static class ProgressFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            // The text comes from the arguments rather than a field, so a recreated fragment shows
            // the same message.
            dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE)));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public static class AlertFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The OK button has no listener, so pressing it only closes the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getInt(ARG_TITLE))
                    .setMessage(getArguments().getInt(ARG_MESSAGE))
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
    }
}

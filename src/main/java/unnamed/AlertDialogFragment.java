/*
 * A DialogFragment whose dialog is either a Dialog stored in the public field or, if none was
 * stored, an empty AlertDialog built once from the host activity and kept for reuse. Cancel events
 * are passed to an optional listener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public final class AlertDialogFragment extends DialogFragment {
    public Dialog dialog;
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog alertDialog;

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener listener = this.cancelListener;
        if (listener != null) {
            listener.onCancel(dialogInterface);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = this.dialog;
        if (result == null) {
            setShowsDialog(false);
            // The built AlertDialog is cached, so later calls return the same instance.
            // getActivity() must be non-null here or requireNonNullReference throws.
            if (this.alertDialog == null) {
                Activity activity = getActivity();
                Checks.requireNonNullReference(activity);
                this.alertDialog = new AlertDialog.Builder(activity).create();
            }
            AlertDialog dialogResult = this.alertDialog;
            return dialogResult;
        }
        return result;
    }

    public AlertDialogFragment() {
    }

    public AlertDialogFragment(int i) {
    }
}

/*
 * Non-cancelable dialog asking whether the user enjoys the app, with the rating header layout as
 * its custom title. The yes label sits on the negative button, which dismisses and then runs the
 * optional action set through setYesAction. The no label sits on the positive button and only
 * dismisses.
 */
package info.garrevo.mytalkingpet.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import info.garrevo.mytalkingpet.plus.R;

public class AreYouEnjoyingDialog extends DialogFragment {
    /**
     * When left null, the yes button only dismisses.
     */
    Runnable yesAction = null;

    public AreYouEnjoyingDialog() {
    }

    public void setYesAction(Runnable yesAction) {
        this.yesAction = yesAction;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setCustomTitle(inflater.inflate(R.layout.view_please_rate_header, null));
        builder.setMessage(R.string.rate_enjoy)
            .setCancelable(false)
            .setNegativeButton(R.string.rate_enjoy_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Dismissing first means the action runs after this dialog is closed.
                    AreYouEnjoyingDialog.this.dismiss();

                    if (yesAction != null) {
                        yesAction.run();
                    }
                }
            })
            .setPositiveButton(R.string.rate_enjoy_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AreYouEnjoyingDialog.this.dismiss();
                }
            });

        return builder.create();
    }
}

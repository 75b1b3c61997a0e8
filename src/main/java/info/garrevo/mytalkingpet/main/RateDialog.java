/*
 * Non-cancelable dialog asking the user to rate the app, using the same header layout as
 * AreYouEnjoyingDialog. The yes label on the negative button opens the app's store details page
 * through an ACTION_VIEW intent. The no label on the positive button dismisses.
 */
package info.garrevo.mytalkingpet.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;

import info.garrevo.mytalkingpet.plus.R;

public class RateDialog extends DialogFragment {
    public RateDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setCustomTitle(inflater.inflate(R.layout.view_please_rate_header, null));
        builder.setMessage(R.string.rate_enjoy_rate)
            .setCancelable(false)
            .setNegativeButton(R.string.rate_enjoy_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=info.garrevo.mytalkingpet.plus"));
                    // Starts the intent only when some activity can handle the market URI, so
                    // devices without a store app do nothing instead of throwing
                    // ActivityNotFoundException.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            })
            .setPositiveButton(R.string.rate_enjoy_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RateDialog.this.dismiss();
                }
            });

        return builder.create();
    }
}

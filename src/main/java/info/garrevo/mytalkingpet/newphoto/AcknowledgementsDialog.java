/*
 * Shows a cancelable alert dialog crediting third-party libraries, with an inflated header view as
 * its custom title and a single neutral button that closes it. The message is a fixed credit line,
 * then a localized description string, then license references, with blank lines between them.
 */
package info.garrevo.mytalkingpet.newphoto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import info.garrevo.mytalkingpet.plus.R;

public class AcknowledgementsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The header is inflated with no parent; the builder then places it as the dialog's title.
        builder.setCustomTitle(getActivity().getLayoutInflater().inflate(R.layout.view_acknowledgements_header, null));
        builder
                .setMessage("This product uses the Rubber Band Library audio timestretcher by Breakfast Quay\n\n"
                        + getActivity().getResources().getString(R.string.acknowledgements_description)
                        + "\n\nAndroid-Image-Cropper, https://github.com/ArthurHub/Android-Image-Cropper/blob/master/LICENSE.txt."
                        + "\n\nGlide, https://github.com/bumptech/glide/blob/master/LICENSE."
                        + "\n\nAndroidViewAnimations, https://github.com/daimajia/AndroidViewAnimations/blob/master/License."
                        + "\n\nVideo encoding inspired by http://codesamples.example/mediacodec/EncodeAndMuxTest.java.txt")
                .setCancelable(true)
                .setNeutralButton(R.string.acknowledgements_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses through the DialogFragment, so the fragment is removed along
                        // with its dialog.
                        dismiss();
                    }
                });

        return builder.create();
    }
}

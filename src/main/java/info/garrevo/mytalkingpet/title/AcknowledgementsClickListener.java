package info.garrevo.mytalkingpet.title;

import android.view.View;

import info.garrevo.mytalkingpet.newphoto.AcknowledgementsDialog;

class AcknowledgementsClickListener implements View.OnClickListener {
    private final TitleActivity activity;

    AcknowledgementsClickListener(TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new AcknowledgementsDialog().show(activity.getFragmentManager(), "acknowledgements");
    }
}

package info.garrevo.mytalkingpet.title;

import android.view.View;

class TakePhotoClickListener implements View.OnClickListener {
    private final TitleActivity activity;

    TakePhotoClickListener(TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.eventsLogger.logEvent("camera");
        TitleActivity.hideViewsThen(activity, new Runnable() {
            @Override
            public void run() {
                activity.launchCamera();
            }
        });
    }
}

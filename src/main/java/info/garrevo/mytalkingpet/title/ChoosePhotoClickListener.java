package info.garrevo.mytalkingpet.title;

import android.view.View;

class ChoosePhotoClickListener implements View.OnClickListener {
    private final TitleActivity activity;

    ChoosePhotoClickListener(TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.eventsLogger.logEvent("choose");
        TitleActivity.hideViewsThen(activity, new Runnable() {
            @Override
            public void run() {
                TitleActivity.choosePhoto(activity);
            }
        });
    }
}

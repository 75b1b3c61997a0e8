package info.garrevo.mytalkingpet.title;

import android.view.View;

/**
 * Shows again what hideViewsThen hid, so the screen is not left empty after an error.
 */
class ShowButtonsRunnable implements Runnable {
    private final TitleActivity activity;

    ShowButtonsRunnable(TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.logoImageView.setVisibility(View.VISIBLE);
        activity.takePhotoButton.setVisibility(View.VISIBLE);
        activity.choosePhotoButton.setVisibility(View.VISIBLE);
    }
}

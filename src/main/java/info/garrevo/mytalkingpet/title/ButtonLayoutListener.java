package info.garrevo.mytalkingpet.title;

import android.view.ViewTreeObserver;

/**
 * Fits the button labels once the buttons have real sizes, then removes itself so the fit runs
 * only once, though setting the text size lays the buttons out again.
 */
class ButtonLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final TitleActivity activity;

    ButtonLayoutListener(TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        TitleActivity.fitButtonTextSizes(activity);
        activity.takePhotoButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}

/*
 * Plays YoYo animations pivoted on the view's centre, posting each start onto the view's message
 * queue. bounceIn hides the view at once and reveals it when the bounce starts after the delay.
 * zoomOut makes the view visible as it begins zooming out.
 */
package info.garrevo.mytalkingpet.shared;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class AnimationHelper {
    public static void bounceIn(final View view, long delayMs, long durationMs) {
        // Hidden straight away so it stays unseen during delayMs; the onStart callback makes it
        // visible.
        view.setVisibility(View.INVISIBLE);
        final YoYo.AnimationComposer composer = YoYo.with(Techniques.BounceIn)
                .duration(durationMs)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .onStart(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                });

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                composer.playOn(view);
            }
        }, delayMs);
    }
    public static void zoomOut(final View view, long durationMs) {
        final YoYo.AnimationComposer composer = YoYo.with(Techniques.ZoomOut)
            .duration(durationMs)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .onStart(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
        // Posted with no delay, so it starts after the current message is handled rather than
        // immediately.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                composer.playOn(view);
            }
        }, 0);
    }
}

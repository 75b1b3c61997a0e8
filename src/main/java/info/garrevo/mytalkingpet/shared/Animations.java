/*
 * Delays a fade-in from the YoYo animation library by posting it on the view, so it runs on the
 * main thread.
 */
package info.garrevo.mytalkingpet.shared;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class Animations {
    /**
     * Like AnimationHelper.bounceIn: the view stays hidden during the delay and shows as the fade
     * starts.
     */
    public static void fadeIn(final View view, long delayMs, long durationMs) {
        // Hidden at once so the view does not show before the delayed fade begins; INVISIBLE keeps
        // its space in the layout.
        view.setVisibility(View.INVISIBLE);
        final YoYo.AnimationComposer composer = YoYo.with(Techniques.FadeIn)
                .duration(durationMs)
                .onStart(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The composer is built right away but plays only when the delay has passed.
                composer.playOn(view);
            }
        }, delayMs);
    }
}

package info.garrevo.mytalkingpet.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

/**
 * Dialogs, messages, error logging, transitions and outlined text shared by the screens.
 */
public class DialogUtils {

    /**
     * A dialog with a title, a message and an OK button. With finish, the activity finishes when
     * the dialog goes away.
     */
    public static void showMessageDialog(String title, String message, final Activity activity, final boolean finish) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (finish) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });
        }
        dialog.show();
    }

    public static void showAlertFromResources(int titleResId, int messageResId, Activity activity, boolean finish) {
        showMessageDialog(activity.getString(titleResId), activity.getString(messageResId), activity, finish);
    }

    /**
     * Tells the user why a permission they refused is needed.
     */
    public static void showPermissionExplanation(int messageResId, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A short toast. Callers on other threads are served on the main thread.
     */
    public static void showMessage(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns the escaped line breaks ("\n" as two characters) of a stored text into real ones.
     */
    public static String formatText(String text) {
        return text.replace("\\n", "\n");
    }

    public static void logError(Context context, String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    /**
     * The shared element transition of the feature screen: bounds, transform and image matrix.
     */
    public static Transition createTransition() {
        TransitionSet set = new TransitionSet();
        set.addTransition(new ChangeBounds());
        set.addTransition(new ChangeTransform());
        set.addTransition(new ChangeImageTransform());
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        return set;
    }

    /**
     * The shared element transition of the pet image: its bounds move into place.
     */
    public static Transition createSharedTransition() {
        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setDuration(300);
        changeBounds.setInterpolator(new DecelerateInterpolator());
        return changeBounds;
    }

    /**
     * Draws text in the paint's typeface and size, white with a black outline whose width is
     * outline times the text size. The paint's style and colour are left as they were.
     */
    public static void drawOutlinedText(Canvas canvas, Paint paint, String text, float outline, float x, float y) {
        Paint.Style style = paint.getStyle();
        int color = paint.getColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(paint.getTextSize() * outline);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);

        paint.setStyle(style);
        paint.setColor(color);
    }
}

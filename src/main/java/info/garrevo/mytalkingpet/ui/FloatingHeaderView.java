/*
 * Builds a header bar from an inflated layout holding a blurred backdrop, settings and pro
 * buttons, an app icon, a group of user-template buttons, and features and delete buttons. The
 * constructor inflates and wires everything. Callers then call applyBlur with the hosting
 * activity, whose view with id container is blurred behind the bar, and can later toggle live
 * updating with setStaticBlur. setViewFeatures swaps the app icon for the template buttons, and
 * setButtonsEnabled switches four buttons together. A callback subscription is made when the view
 * is attached and released when it is detached, so the two window hooks work as a pair.
 */
package info.garrevo.mytalkingpet.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import eightbitlab.com.blurview.BlurView;

import info.garrevo.mytalkingpet.menu.SettingsMenuActivity;
import info.garrevo.mytalkingpet.permissions.PermissionStates;
import info.garrevo.mytalkingpet.permissions.PermissionsContract;
import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.Callback;

public class FloatingHeaderView extends LinearLayout {

    /**
     * Set in onAttachedToWindow and unsubscribed in onDetachedFromWindow; it is null until the
     * first attach.
     */
    Callback subscription;

    private BlurView blurView;
    private ImageButton settingsButton;
    private TextView proButton;
    private ImageView appIcon;
    private LinearLayout userTemplateButtons;
    private ImageButton featuresButton;
    private ImageButton deleteButton;

    public FloatingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation happens inside the constructor, so every child field is set before any public
        // method can run.
        initViews(attrs, 0x00);
    }

    /**
     * Does nothing when the layout has no view with id blurView. The activity's window must
     * contain a view with id container; its background becomes the frame-clear drawable, the blur
     * radius is 20, and the library is told the view's transformation stays fixed.
     */
    public void applyBlur(Activity activity, boolean isStatic) {
        if (blurView != null) {
            ViewGroup layout = activity.getWindow().getDecorView().findViewById(R.id.container);
            Drawable windowBackground = layout.getBackground();
            blurView.setupWith(layout)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(new eightbitlab.com.blurview.RenderScriptBlur(activity))
                    .setBlurRadius(20f)
                    .setHasFixedTransformationMatrix(true);
            setStaticBlur(isStatic);
        }
    }

    /**
     * The flag is inverted: true turns blur auto-update off, and false keeps the blur redrawing.
     */
    public void setStaticBlur(boolean isStatic) {
        blurView.setBlurAutoUpdate(!isStatic);
    }

    /**
     * true shows the user-template buttons in place of the app icon, and false does the reverse.
     * GONE frees the space, which INVISIBLE would not.
     */
    public void setViewFeatures(boolean userTemplate) {
        if (userTemplate) {
            appIcon.setVisibility(View.GONE);
            userTemplateButtons.setVisibility(VISIBLE);
        } else {
            appIcon.setVisibility(View.VISIBLE);
            userTemplateButtons.setVisibility(GONE);
        }
    }

    public void setEditFeaturesOnClickListener(OnClickListener listener) {
        featuresButton.setOnClickListener(listener);
    }

    public void setDeleteTemplateOnClickListener(OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    /**
     * The app icon is not touched. The pro button is enabled or disabled even while it is hidden.
     */
    public void setButtonsEnabled(boolean enabled) {
        settingsButton.setEnabled(enabled);
        proButton.setEnabled(enabled);
        featuresButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }

    private void initViews(AttributeSet attrs, int defStyle) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's views as children of this LinearLayout, and the
        // findViewById calls below depend on that.
        layoutInflater.inflate(R.layout.view_floating_header, this, true);

        blurView = findViewById(R.id.blurView);
        settingsButton = findViewById(R.id.settings_button);
        proButton = findViewById(R.id.pro_button);
        appIcon = findViewById(R.id.app_icon);
        featuresButton = findViewById(R.id.features_button);
        deleteButton = findViewById(R.id.delete_button);
        userTemplateButtons = findViewById(R.id.user_template_buttons);

        // The header starts in the non-template state.
        setViewFeatures(false);

        // The pro button's visibility is set only here, from the pro status read when the view is
        // built.
        if (PermissionStates.buildStatus(getContext()).hasPro()) {
            proButton.setVisibility(View.VISIBLE);
        } else {
            proButton.setVisibility(View.GONE);
        }
        proButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unwraps the context to reach the activity. If no activity is found, the click
                // does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    PermissionStates.onActivityMessage(activity, "main_menu");
                }
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SettingsMenuActivity.class);
                // The scene transition is built from the hosting activity, which getActivity
                // finds.
                FloatingHeaderView.this.getContext().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
            }
        });
    }

    /**
     * fadeIn and fadeOut each run a 300 ms animation on the whole header. One slides down as it
     * appears, and the other slides up as it fades.
     */
    public void fadeIn() {
        YoYo.with(Techniques.FadeInDown)
                .duration(300)
                .playOn(this);
    }

    public void fadeOut() {
        YoYo.with(Techniques.FadeOutUp)
                .duration(300)
                .playOn(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new no-op callback is made on every attach, so a view that is detached and attached
        // again gets a fresh subscription.
        subscription = PermissionStates.createNoOpCallback(new PermissionsContract.ViewCallback() {
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        subscription.unsubscribe();
    }

    /**
     * Walks base contexts through ContextWrapper layers, such as a themed wrapper around an
     * activity, until it finds an Activity. Returns null when the chain reaches a context that is
     * not a wrapper.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

}

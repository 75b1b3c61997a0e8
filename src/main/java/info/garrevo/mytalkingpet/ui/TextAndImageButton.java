/*
 * Builds a compound button from an inflated layout made of an inner button, an icon and a text
 * label. The icon, text, colors, tint and background style come from XML attributes read in the
 * constructor. They are applied in onFinishInflate, after the parent layout finishes inflating
 * this view, so the child view fields stay null until then. setContent swaps the icon, tint, text
 * color and text at runtime, with an optional zoom on the icon. Clicks pass through from the inner
 * button, with quick repeats dropped, and enabling or disabling also dims the icon and text.
 */
package info.garrevo.mytalkingpet.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import info.garrevo.mytalkingpet.plus.R;

public class TextAndImageButton extends FrameLayout {

    private AppCompatButton button;
    private ImageView icon;
    private TextView text;
    private ViewGroup container;
    
    /**
     * These resource ids are read from XML and replaced by setContent. A value of 0 means the
     * attribute was absent.
     */
    private int iconResId;
    private int textResId;
    private int textColorResId;
    private int iconTintResId;
    /**
     * 0 selects the theme's selectable background. Any other value selects the ripple title
     * background and adds padding.
     */
    private int backgroundMode;
    /**
     * Color id used to tint the ripple background; 0 leaves the background untinted.
     */
    private int customTintResId;

    // Cheap way to fight double clicking.
    private long lastClickTime = 0;

    public TextAndImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }
    
    /**
     * Reads the string from the stored id, not from the TextView. It therefore reflects the latest
     * setContent even while the swap animation is still running.
     */
    public String getText() {
        return getResources().getString(textResId);
    }

    /**
     * The text view's width and height are 0 until it has been laid out.
     */
    public int getTextViewWidth() {
        return text.getWidth();
    }

    public int getTextViewHeight() {
        return text.getHeight();
    }

    public float getTextSize() {
        return text.getTextSize();
    }

    /**
     * units is a TypedValue unit such as COMPLEX_UNIT_SP.
     */
    public void setTextSize(int units, float size) {
        text.setTextSize(units, size);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Replaces any earlier listener on the inner button. lastClickTime is stamped after the
        // listener returns, and a click less than 100 ms after that stamp is dropped. For example,
        // with clicks at 1000 and 1080 ms, only the first runs. The first click always passes,
        // because lastClickTime starts at 0.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime > 100) {
                    listener.onClick(v);
                    lastClickTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * The ids are stored first so applyAppearance picks them up. With animate, the new look is
     * applied only after the icon finishes zooming out, 100 ms later, and then the icon zooms back
     * in.
     */
    public void setContent(int iconResId, int textColorResId, int iconTintResId, int textResId, boolean animate) {
        this.iconResId = iconResId;
        this.textColorResId = textColorResId;
        this.iconTintResId = iconTintResId;
        this.textResId = textResId;

        if (!animate) {
            applyAppearance();
        } else {
            animateOut(new Runnable() {
                @Override
                public void run() {
                    applyAppearance();
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
        // super.setEnabled is not called, so the frame's own enabled state stays as it was. Only
        // the inner button and the alphas change.
        icon.setAlpha(enabled ? 1f : 0.5f);
        text.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Measures the tight bounds of the current text using the text view's typeface and size. The
     * result can be smaller than the view's own width and height.
     */
    public TextBounds measureText() {
        Paint p = new Paint();
        Rect bounds = new Rect();
        p.setTypeface(text.getTypeface());
        p.setTextSize(text.getTextSize());
        p.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);
        return new TextBounds(bounds.width(), bounds.height());
    }

    public Typeface getTypeface() {
        return text.getTypeface();
    }

    public void setWeights(float iconWeight, float textWeight) {
        // The casts require the icon and the text to sit directly in a LinearLayout. The weights
        // split its spare space; for example, 1 and 3 give the text three quarters.
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) this.icon.getLayoutParams();
        iconParams.weight = iconWeight;
        this.icon.setLayoutParams(iconParams);

        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) this.text.getLayoutParams();
        textParams.weight = textWeight;
        this.text.setLayoutParams(textParams);
    }

    /**
     * Animates only the icon, for 100 ms, pivoted at its centre. The action runs at the end, and
     * then the zoom-in follows.
     */
    private void animateOut(final Runnable action) {
        YoYo.with(Techniques.ZoomOut)
                .duration(100)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        if (action != null) {
                            action.run();
                        }
                        animateIn();
                    }
                })
                .playOn(icon);
    }

    private void animateIn() {
        YoYo.with(Techniques.ZoomIn)
                .duration(100)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        // Re-applies the 0.5 alpha when the button is disabled, because the zoom
                        // animates the icon's alpha.
                        if (!button.isEnabled()) {
                            setEnabled(false);
                        }
                    }
                })
                .playOn(icon);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, attachToRoot defaults to true, so the layout's views become
        // children of this frame.
        layoutInflater.inflate(R.layout.view_text_and_image_button, this);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.TextAndImageButton);
        // A missing attribute leaves 0, and applyAppearance needs real icon, tint, color and text ids.
        iconResId = attributes.getResourceId(R.styleable.TextAndImageButton_tibIcon, 0x00);
        textResId = attributes.getResourceId(R.styleable.TextAndImageButton_tibText, 0x00);
        textColorResId = attributes.getResourceId(R.styleable.TextAndImageButton_tibTextColor, 0x00);
        iconTintResId = attributes.getResourceId(R.styleable.TextAndImageButton_tibIconTint, 0x00);
        backgroundMode = attributes.getResourceId(R.styleable.TextAndImageButton_tibBackgroundMode, 0x00);
        customTintResId = attributes.getResourceId(R.styleable.TextAndImageButton_tibCustomTint, 0x00);
        attributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        button = findViewById(R.id.button1);
        icon = findViewById(R.id.image_view);
        text = findViewById(R.id.text_view);
        container = findViewById(R.id.container);
        applyAppearance();
    }

    private void applyAppearance() {
        Context context = getContext();
        icon.setImageDrawable(ContextCompat.getDrawable(context, iconResId));
        icon.setColorFilter(ContextCompat.getColor(context, iconTintResId));

        text.setTextColor(ContextCompat.getColor(context, textColorResId));
        text.setText(textResId);

        // Resolves selectableItemBackground from the current theme into a resource id.
        if (backgroundMode == 0) {
            int[] att = new int[]{R.attr.selectableItemBackground};
            TypedArray ta = getContext().obtainStyledAttributes(att);
            button.setBackgroundResource(ta.getResourceId(0, 0));
            ta.recycle();
        } else {
            // The padding is in raw pixels, not dp.
            container.setPadding(30, 30, 30, 30);
            button.setBackgroundResource(R.drawable.title_button_with_ripple);
            if (customTintResId != 0) {
                int color = getResources().getColor(customTintResId);
                // mutate keeps the tint from reaching other views that share the same drawable.
                button.getBackground().mutate().setTint(color);
            }
        }
    }

    /**
     * Sets the corner radius, in pixels, of the rounded shape at index layer of the ripple
     * background (mode other than 0). mutate keeps other users of the drawable unchanged.
     */
    public void applyRoundedCorners(int layer, int radius) {
        LayerDrawable background = (LayerDrawable) button.getBackground().mutate();
        ((GradientDrawable) background.getDrawable(layer)).setCornerRadius(radius);
    }

    public void disableClickSound() {
        if (button != null) {
            button.setSoundEffectsEnabled(false);
        }
    }

}

/*
 * Wraps an inflated button and image view in a FrameLayout. The image view shows a Uri with
 * rounded corners and a placeholder, and clicks and the enabled state go to the inner button, not
 * the frame. Every constructor inflates the layout, so both fields are set however the view is
 * built.
 */
package info.garrevo.mytalkingpet.ui;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.e_2;

import info.garrevo.mytalkingpet.plus.R;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class RoundedImageButton extends FrameLayout {

    private AppCompatButton button;
    private ImageView imageView;
    long lastTapTime = 0L;

    public RoundedImageButton(Context context) {
        super(context);
        inflateLayout(context);
    }

    public RoundedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public RoundedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    /**
     * The margin is applied in pixels to all four sides. cornerRadius is passed to
     * RoundedCornersTransformation with a zero margin, and placeholderRes shows until loading
     * finishes.
     */
    public final void loadImage(Uri uri, int margin, int placeholderRes, int cornerRadius, int imageHeight) {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(layoutParams);
        e_2.b(getContext())
                .a(uri)
                .a(com.bumptech.glide.f.h
                        .a(new RoundedCornersTransformation(cornerRadius, 0))
                        .a(placeholderRes))
                .a(com.bumptech.glide.load.c.c.c.a(500))
                .a(imageView);
    }

    public final ImageView getImageView() {
        return imageView;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is set on the inner button, wrapped in DebouncedClickListener together with
        // this view.
        button.setOnClickListener(new DebouncedClickListener(this, listener));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner button is enabled or disabled; the frame keeps its own state.
        button.setEnabled(enabled);
    }

    private void inflateLayout(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this frame. The button and image view it contains are
        // assigned to fields here, since onFinishInflate never runs for a view built in code.
        inflater.inflate(R.layout.view_rounded_image_button, this);
        button = (AppCompatButton) findViewById(R.id.button1);
        imageView = (ImageView) findViewById(R.id.main_image);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.main_image_container);
        getContext();
        // The shadow background replaces the button's own background once it is inflated from XML.
        button.setBackgroundResource(R.drawable.template_button_shadow);
    }
}

/*
 * A FrameLayout that inflates a button-and-image layout into itself. Once inflation finishes, it
 * finds the inner button, the main image and the lock icon, and forwards clicks and the enabled
 * state to that button. Those fields are set only in onFinishInflate, so every other method needs
 * it to have run first. loadImage insets and rounds the main image, then loads the URI with Glide
 * using a cross-fade. setLocked shows or hides the lock icon.
 */
package info.garrevo.mytalkingpet.templates;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import info.garrevo.mytalkingpet.plus.R;

public class TemplateImageButton extends FrameLayout
{
	private AppCompatButton button;
	private ImageView mainImage;
	private ImageView lockedImage;

	private long lastClickTime = 0;

	public TemplateImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		inflateLayout(context, attrs);
	}

	/**
	 * The margin insets the main image and pads the locked icon by the same amount so the two stay
	 * aligned. cornerRadius is the corner radius in pixels.
	 */
	public void loadImage(Uri uri, int margin, int shadowSize, int cornerRadius, int crossFadeMillis)
	{
		//set margins
		ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
		// Margins are in pixels and are applied on all four sides alike.
		lp.setMargins(margin, margin, margin, margin);
		mainImage.setLayoutParams(lp);

		//adjust locked-icon position
		lockedImage.setPadding(margin, margin, margin, margin);

		//round the corners of the main image
		mainImage.setClipToOutline(true);
		// The main image's background must be a GradientDrawable, or this cast throws. mutate()
		// keeps the new radius from reaching other views that share the same drawable state.
		GradientDrawable bg = (GradientDrawable) mainImage.getBackground().mutate();
		bg.setCornerRadius(cornerRadius);

		//load image
		Glide.with(getContext())
			.load(uri)
			.transition(DrawableTransitionOptions.withCrossFade(crossFadeMillis))
			.into(mainImage);
	}

	public void setLocked(boolean locked)
	{
		if (locked)
			lockedImage.setVisibility(View.VISIBLE);
		else
			lockedImage.setVisibility(View.INVISIBLE);
	}

	public ImageView getMainImageView()
	{
		return mainImage;
	}

	@Override
	public void setOnClickListener(final View.OnClickListener listener)
	{
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//throttle clicks
				if (System.currentTimeMillis() - lastClickTime > 100)
				{
					//forward click
					listener.onClick(v);
					// The time is taken after the listener returns, so a slow listener extends the
					// window. For example, if the listener ends at 1000, a click at 1080 is
					// dropped and one at 1101 is forwarded.
					lastClickTime = System.currentTimeMillis();
				}
			}
		});
	}

	//forward to the inner button
	@Override
	public void setEnabled(boolean enabled)
	{
		// Super is not called, so only the inner button changes state while this layout itself
		// stays enabled.
		button.setEnabled(enabled);
	}

	private void inflateLayout(Context context, AttributeSet attrs)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_template_image_button, this);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		button = findViewById(R.id.button1);
		mainImage = findViewById(R.id.main_image);
		lockedImage = findViewById(R.id.locked_image);

		applyButtonShadow();
	}

	private void applyButtonShadow()
	{
		button.setBackgroundResource(R.drawable.template_button_shadow);
	}
}

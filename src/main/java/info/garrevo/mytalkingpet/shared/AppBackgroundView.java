/*
 * Fills a LinearLayout with the current skin's background image, or with a built-in sky drawable
 * when the skin has none. refreshBackground picks between the two. Either path first removes any
 * image child added earlier, so at most one is present. The image child fills the layout and is
 * centre-cropped.
 */
package info.garrevo.mytalkingpet.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.startup.content.OnlineContentManager;
import info.garrevo.mytalkingpet.startup.content.Skin;

import java.io.File;

public class AppBackgroundView extends LinearLayout {

    ImageView backgroundView = null;
    /**
     * Context from construction, used to look up the current skin.
     */
    Context appContext;

    public AppBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appContext = context;
        this.initBackground(context);
    }

    private void initBackground(Context context) {
        this.refreshBackground(context);
    }

    /**
     * Can be called again to follow a skin change; the passed context serves the file lookup and
     * the new ImageView.
     */
    public void refreshBackground(Context context) {
        Skin currentSkin = OnlineContentManager.getCurrentSkin(this.appContext);
        if (currentSkin.getBackground(context) != null) {
            File backgroundFile = currentSkin.getBackground(context);
            this.setBackgroundFile(context, backgroundFile);
        } else {
            this.showDefaultBackground();
        }
    }

    public void showDefaultBackground() {
        // Set as the layout's own background; the image child is removed so it no longer covers
        // it.
        this.setBackgroundResource(R.drawable.scenery_sky);
        if (this.backgroundView != null) {
            this.removeView(this.backgroundView);
            this.backgroundView = null;
        }
    }

    public void setBackgroundFile(Context context, File backgroundFile) {

        if (this.backgroundView != null) {
            this.removeView(this.backgroundView);
            this.backgroundView = null;
        }

        // Decoded at full size with default options.
        Bitmap bm = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath(), null);
        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bm);
        this.backgroundView = new ImageView(context);
        this.backgroundView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.backgroundView.setAdjustViewBounds(true);
        this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.backgroundView.setImageDrawable(drawable);

        // A sky background set earlier by showDefaultBackground stays beneath the image.
        this.addView(this.backgroundView);

    }
}

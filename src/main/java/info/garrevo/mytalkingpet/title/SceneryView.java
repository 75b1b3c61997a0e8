/*
 * A ConstraintLayout that fills itself with a layered scenery of clouds, sun, hills, sea and sea
 * lines. Each constructor inflates the layout into this view. onFinishInflate then looks up the
 * image views, loads one drawable into each through ImageResourceLoader, and hides them all. Two
 * helpers report the display width and half the sea foreground's height.
 */
package info.garrevo.mytalkingpet.title;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import info.garrevo.mytalkingpet.plus.R;
import info.garrevo.mytalkingpet.shared.ImageResourceLoader;

public class SceneryView extends ConstraintLayout {

    // Layers.
    ImageView[] clouds;
    /**
     * Listed back to front in the same order as the drawable ids loaded in onFinishInflate; the
     * last entry is the same view as seaForeground.
     */
    ImageView[] backgroundLayers;
    ImageView seaForeground;
    ImageView[] seaLines;

    /**
     * Inflates the layout associated to this View.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this layout, so
        // findViewById on this view can find them.
        inflater.inflate(R.layout.view_scenery, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Clouds.
        this.clouds = new ImageView[] {
                (ImageView) this.findViewById(R.id.cloud1_image_view),
                (ImageView) this.findViewById(R.id.cloud2_image_view),
                (ImageView) this.findViewById(R.id.cloud3_image_view),
                (ImageView) this.findViewById(R.id.cloud4_image_view),
        };
        // The id array gives one drawable per cloud view in the same order; the fourth cloud
        // reuses the first cloud's drawable.
        ImageResourceLoader.loadImages(
                getContext(),
                this.clouds,
                new int[]{
                        R.drawable.scenery_cloud1,
                        R.drawable.scenery_cloud2,
                        R.drawable.scenery_cloud3,
                        R.drawable.scenery_cloud1
                });

        // Background.
        this.backgroundLayers = new ImageView[] {
                (ImageView) this.findViewById(R.id.sun_image_view),
                (ImageView) this.findViewById(R.id.hill_bg_image_view),
                (ImageView) this.findViewById(R.id.hill_middle_image_view),
                (ImageView) this.findViewById(R.id.hill_fg_image_view),
                (ImageView) this.findViewById(R.id.sea_bg_image_view),
                (ImageView) this.findViewById(R.id.sea_fg_image_view)
        };
        // This is the same view as the last element of backgroundLayers, kept separately so
        // getDownDeltaY can read its height.
        this.seaForeground = (ImageView) this.findViewById(R.id.sea_fg_image_view);
        ImageResourceLoader.loadImages(
                getContext(),
                this.backgroundLayers,
                new int[]{
                        R.drawable.scenery_sun,
                        R.drawable.scenery_rearhills,
                        R.drawable.scenery_middlehill,
                        R.drawable.scenery_fronthill,
                        R.drawable.scenery_sea_bg,
                        R.drawable.scenery_sea_fg
                });

        // Sea lines.
        this.seaLines = new ImageView[] {
                (ImageView) this.findViewById(R.id.sea_line1_image_view),
                (ImageView) this.findViewById(R.id.sea_line2_image_view),
                (ImageView) this.findViewById(R.id.sea_line3_image_view),
                (ImageView) this.findViewById(R.id.sea_line4_image_view),
        };
        // The fourth sea line reuses the second line's drawable.
        ImageResourceLoader.loadImages(
                getContext(),
                this.seaLines,
                new int[]{
                       R.drawable.scenery_sea_line1,
                       R.drawable.scenery_sea_line2,
                       R.drawable.scenery_sea_line3,
                       R.drawable.scenery_sea_line2
                });

        // Initializes everything to invisible.
        this.setViewsVisibility(this.clouds, INVISIBLE);
        // seaForeground is hidden here too, because it is part of backgroundLayers.
        this.setViewsVisibility(this.backgroundLayers, INVISIBLE);
        this.setViewsVisibility(this.seaLines, INVISIBLE);
    }

    // Utility method to set visibility parameters of views.
    private void setViewsVisibility(View[] views, int visibility) {
        // A layout id that is missing makes findViewById return null, and this loop then throws on
        // that element.
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    private int getScreenWidth() {
        // Width of the whole display in pixels from resource metrics, not the width of this view.
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    private int getDownDeltaY() {
        // Integer half of the sea foreground height; for example, 301 px gives 150. It is 0 until
        // the view has been laid out.
        return this.seaForeground.getHeight() / 2;
    }

    public SceneryView(Context context) {
        super(context);
        // Every constructor inflates, so the scenery is built whether the view is created in code
        // or from XML.
        inflateLayout(context);
    }

    public SceneryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SceneryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }
}

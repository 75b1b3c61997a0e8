/*
 * Tests FeatureSelectionView alone: setup measures and lays it out at 300 by 300, logs magnifying
 * glass events as strings, and loads a 600 by 600 JPEG with default FacePoints, which the view
 * scales in place to its own size. The tests then drag with TestImages.drag and read that same
 * FacePoints object to see which point moved, how its neighbours were pushed and whether ear
 * points take part.
 */
package info.garrevo.mytalkingpet.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import info.garrevo.mytalkingpet.TestImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureSelectionViewTest {

    private FeatureSelectionView view;
    private FacePoints points;
    /**
     * Glass events in order, as "shown x,y", "moved x,y" or "hidden".
     */
    private final List<String> glass = new ArrayList<>();

    @Before
    public void loadAnImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        view = new FeatureSelectionView(context, null);
        // Laid out before loading, so the view's 300 px size sets the 0.5 scale given to the
        // points.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        view.setMagnifyingGlassChangeListener(new FeatureSelectionView.MagnifyingGlassListener() {
            @Override
            public void onMagnifyingGlassShown(Bitmap bitmap, int cx, int cy) {
                glass.add("shown " + cx + "," + cy);
            }

            @Override
            public void onMagnifyingGlassMoved(Bitmap bitmap, int cx, int cy) {
                glass.add("moved " + cx + "," + cy);
            }

            @Override
            public void onMagnifyingGlassHidden() {
                glass.add("hidden");
            }
        });

        points = new FacePoints(600, 600, 1f);
        view.loadImage(points, TestImages.writeJpeg(new File(context.getCacheDir(), "pet.jpg"), 600, 600), null);
        TestImages.idleUntil(view::isLoaded);
    }

    @Test
    public void aDragMovesTheNearestPointAtTheViewsScale() {
        // 600 px points are scaled to the 300 px view: the left eye is at (100, 120)
        assertEquals(100f, points.leftEyePoint.x, 0f);
        FacePoints before = points.copy();

        // A touch 4 px right of and 3 px above the eye still picks it as nearest; the eye moves by
        // the drag's (-20, -10) to (80, 110), keeping the touch offset.
        TestImages.drag(view, 104, 117, -20, -10);

        assertEquals(80f, points.leftEyePoint.x, 0f);
        assertEquals(110f, points.leftEyePoint.y, 0f);
        assertEquals(before.rightEyePoint.x, points.rightEyePoint.x, 0f);
        assertEquals(before.centreMouthPoint.y, points.centreMouthPoint.y, 0f);
        assertTrue(view.wereFeaturesMoved());
        // The glass is shown at the point, moved with it and hidden on release, with no other
        // events between.
        assertEquals("[shown 100,120, moved 80,110, hidden]", glass.toString());
    }

    @Test
    public void aPointDraggedPastItsNeighboursPushesThemAwayByTheMargin() {
        // the mouth centre (150, 214.3) goes up past the eyes (y 120) to y 100.3
        TestImages.drag(view, 150, 214, 0, -114);

        // 214.3 - 114 = 100.3 puts the mouth above both eyes, which are pushed to 10 px, the
        // view's margin, above it.
        float mouthY = points.centreMouthPoint.y;
        assertEquals(100.3f, mouthY, 0.1f);
        assertEquals(mouthY - 10, points.leftEyePoint.y, 0f);
        assertEquals(mouthY - 10, points.rightEyePoint.y, 0f);
    }

    @Test
    public void earPointsAreUsedOnlyWithPointyEars() throws Exception {
        Point ear = points.leftEarPoint;
        float earX = ear.x;

        // With pointy ears off, a drag from the ear leaves it in place and toJson leaves the ears
        // out.
        view.setPointyEars(false);
        TestImages.drag(view, ear.x, ear.y, 5, 5);
        assertEquals(earX, ear.x, 0f);
        assertFalse(points.toJson().has("leftEarPoint"));

        view.setPointyEars(true);
        assertTrue(view.hasPointyEars());
        // ear.x is read again here but is unchanged, since the first drag did not move the ear.
        TestImages.drag(view, ear.x, ear.y, 5, 0);
        assertEquals(earX + 5, ear.x, 0f);
    }
}

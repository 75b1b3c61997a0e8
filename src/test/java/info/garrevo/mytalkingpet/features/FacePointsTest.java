/*
 * Checks FacePoints' JSON form and its margin clamp: toJson writes each point as "{x,y}" with y
 * counted from the image's bottom, the JSON constructor reads it back and fills missing ears from
 * the head points, and clampToMargin reorders and separates points before a fixed bounds clamp.
 */
package info.garrevo.mytalkingpet.features;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacePointsTest {

    @Test
    public void jsonStoresYFromTheBottomAndReadsItBack() throws Exception {
        FacePoints points = new FacePoints(600, 600, 1f);
        points.pitch = 3.5f;

        JSONObject json = points.toJson();
        // The default left eye of a 600 image sits at (200, 240); from the bottom, y is 600 - 240
        // = 360.
        assertEquals("{200.0,360.0}", json.getString("leftEyePoint"));

        FacePoints read = new FacePoints(600, 600, 1f, new JSONObject(json.toString()));
        assertEquals(240f, read.leftEyePoint.y, 0f);
        assertEquals(points.chinPoint.y, read.chinPoint.y, 0f);
        assertEquals(points.rightEarPoint.x, read.rightEarPoint.x, 0f);
        assertEquals(3.5f, read.pitch, 0f);
    }

    @Test
    public void missingEarsAreDerivedAndLeftOutWhenWrittenAgain() throws Exception {
        JSONObject json = new FacePoints(500, 500, 1f).toJson();
        // Without leftEarPoint the read marks the ears as missing.
        json.remove("leftEarPoint");

        FacePoints read = new FacePoints(500, 500, 1f, json);

        assertFalse(read.hasEarPoints);
        assertEquals(50f, read.leftEarPoint.y, 0f);
        assertEquals(read.leftHeadPoint.x, read.leftEarPoint.x, 0f);
        assertFalse(read.toJson().has("rightEarPoint"));
    }

    @Test
    public void clampToMarginOrdersAndSeparatesThePoints() {
        FacePoints points = new FacePoints(600, 600, 1f);
        // Puts the eyes in swapped order, the left one right of and below the mouth, and the chin
        // 1 px above the bottom edge.
        points.leftEyePoint.set(400, 500);
        points.rightEyePoint.set(200, 240);
        points.chinPoint.set(300, 599);

        points.clampToMargin(20);

        assertTrue(points.leftEyePoint.x < points.rightEyePoint.x);
        // the eye that was below the mouth is lifted to the margin above it
        float mouthTop = Math.min(Math.min(points.leftMouthPoint.y, points.centreMouthPoint.y), points.rightMouthPoint.y);
        // After the swap the point from (400, 500) is the right eye, lifted to 20 above the
        // highest mouth point.
        assertEquals(mouthTop - 20, points.rightEyePoint.y, 0f);
        assertTrue(points.topHeadPoint.y <= points.leftEyePoint.y - 20);
        // the fixed bounds clamp comes last
        assertEquals(590f, points.chinPoint.y, 0f);
    }
}

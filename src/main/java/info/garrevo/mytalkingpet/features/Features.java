/*
 * Holds the face marker positions of a pet photo as mutable pixel Points in a width by height
 * image with the origin at the top left, plus a pitch value and whether the ears were given.
 * Points come from proportional defaults or from JSON metadata whose y axis runs up from the
 * bottom edge. readPoint and putPoint flip y, so toJson output can be read back by the metadata
 * constructor. applyMargin reorders and spaces the points and keeps most of them inside the image,
 * and resize rescales them. Both rely on width and height matching the current coordinate space.
 */
package info.garrevo.mytalkingpet.features;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

// feature marker coordinates
public class Features implements Serializable {
    public Point leftEyePoint;
    public Point rightEyePoint;
    public Point leftMouthPoint;
    public Point centreMouthPoint;
    public Point rightMouthPoint;
    public Point leftHeadPoint;
    public Point rightHeadPoint;
    public Point chinPoint;
    public Point topHeadPoint;
    public Point leftEarPoint;
    public Point rightEarPoint;
    /**
     * Defaults to 6, is restored by initDefaults and is replaced only when the metadata has a
     * pitch key; toJson always writes it.
     */
    public float pitch = 6;

    // whether the ear points were given explicitly
    public boolean hasEarPoints = true;

    /**
     * Coordinate space of the points, used to flip y, to set the 10-pixel border in clampPoint and
     * as the divisor in resize.
     */
    private int width;
    private int height;

    /**
     * Returns a deep copy made by copy() rather than Object.clone, so the Points are not shared.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Leaves every point null; only copy() fills them in.
     */
    private Features() {
        // used by copy()
    }

    public Features(int width, int height, float density) {
        initDefaults(width, height, density);
    }

    /**
     * width and height are set first because readPoint flips y against height. A missing required
     * key throws JSONException, and initDefaults then replaces every point, discarding any already
     * read. Malformed values don't throw, since Point parses them as (0,0).
     */
    public Features(int width, int height, float density, JSONObject metadata) {
        this.width = width;
        this.height = height;
        try {
            leftEyePoint = readPoint(metadata, "leftEyePoint");
            rightEyePoint = readPoint(metadata, "rightEyePoint");
            leftMouthPoint = readPoint(metadata, "leftMouthPoint");
            centreMouthPoint = readPoint(metadata, "centreMouthPoint");
            rightMouthPoint = readPoint(metadata, "rightMouthPoint");
            leftHeadPoint = readPoint(metadata, "leftHeadPoint");
            rightHeadPoint = readPoint(metadata, "rightHeadPoint");
            chinPoint = readPoint(metadata, "chinPoint");
            topHeadPoint = readPoint(metadata, "topHeadPoint");

            // ear positions are optional
            if (metadata.has("leftEarPoint") && metadata.has("rightEarPoint")) {
                // Reached only when both ear keys exist; with one missing, both ears get defaults
                // and hasEarPoints turns false, so toJson later omits them.
                leftEarPoint = readPoint(metadata, "leftEarPoint");
                rightEarPoint = readPoint(metadata, "rightEarPoint");
                hasEarPoints = true;
            } else {
                // set default ear position relative to top of head
                int topHeadY = (int)(width * 0.2);
                // Example: width 640 gives topHeadY 128, which puts both ears at y 64 on the
                // head-side x positions. This is derived from width, not height.
                leftEarPoint = new Point(leftHeadPoint.x, topHeadY / 2);
                rightEarPoint = new Point(rightHeadPoint.x, topHeadY / 2);
                hasEarPoints = false;
            }
            // pitch data is optional
            if (metadata.has("pitch")) {
                pitch = (float)metadata.getDouble("pitch");
            }
        } catch (JSONException ignored) {
            initDefaults(width, height, density);
        }
    }

    /**
     * Copies each Point, so the result can be edited without touching this object. Every point
     * field must be non-null, and each constructor sets them all.
     */
    public Features copy() {
        Features result = new Features();
        result.width = width;
        result.height = height;
        result.hasEarPoints = hasEarPoints;
        result.leftEyePoint = leftEyePoint.copy();
        result.rightEyePoint = rightEyePoint.copy();
        result.leftMouthPoint = leftMouthPoint.copy();
        result.centreMouthPoint = centreMouthPoint.copy();
        result.rightMouthPoint = rightMouthPoint.copy();
        result.leftHeadPoint = leftHeadPoint.copy();
        result.rightHeadPoint = rightHeadPoint.copy();
        result.topHeadPoint = topHeadPoint.copy();
        result.chinPoint = chinPoint.copy();
        result.leftEarPoint = leftEarPoint.copy();
        result.rightEarPoint = rightEarPoint.copy();
        result.pitch = pitch;
        return result;
    }

    /**
     * Places points by fractions of the image size, with mouth offsets scaled by density. Example
     * at 600x600 and density 2: eyes at (200,240) and (400,240), centre mouth near (300,428.6),
     * mouth corners at (260,458) and (340,458), head sides at (120,300) and (480,300), chin at
     * (300,540), top of head at (300,120), ears at (120,60) and (480,60).
     */
    private void initDefaults(int width, int height, float density) {
        this.width = width;
        this.height = height;

        leftEyePoint = new Point(this.width / 3, (int)(this.height / 2.5));
        rightEyePoint = new Point(this.width * 2 / 3, (int)(this.height / 2.5));
        leftMouthPoint = new Point(this.width / 2 - (int)(density * 20), (int)(this.height / 1.4 + density * 15));
        centreMouthPoint = new Point(this.width / 2, this.height / 1.4);
        rightMouthPoint = new Point(this.width / 2 + (int)(density * 20), (int)(this.height / 1.4 + density * 15));
        int topHeadY = (int)(this.width * 0.2);
        int chinInset = (int)(0.1 * this.width);
        int sideInset = (int)(this.height * 0.2);
        leftHeadPoint = new Point(sideInset, this.height / 2);
        rightHeadPoint = new Point(this.width - sideInset, this.height / 2);
        chinPoint = new Point(this.width / 2, this.height - chinInset);
        topHeadPoint = new Point(this.width / 2, topHeadY);
        leftEarPoint = new Point(leftHeadPoint.x, topHeadY / 2);
        rightEarPoint = new Point(rightHeadPoint.x, topHeadY / 2);
        pitch = 6;
    }

    /**
     * Ears are written only when hasEarPoints is true, so defaulted ears are defaulted again on
     * the next load.
     */
    public JSONObject toJson() {
        JSONObject metadata = new JSONObject();
        putPoint(metadata, "leftEyePoint", leftEyePoint);
        putPoint(metadata, "rightEyePoint", rightEyePoint);
        putPoint(metadata, "leftMouthPoint", leftMouthPoint);
        putPoint(metadata, "centreMouthPoint", centreMouthPoint);
        putPoint(metadata, "rightMouthPoint", rightMouthPoint);
        putPoint(metadata, "leftHeadPoint", leftHeadPoint);
        putPoint(metadata, "rightHeadPoint", rightHeadPoint);
        putPoint(metadata, "chinPoint", chinPoint);
        putPoint(metadata, "topHeadPoint", topHeadPoint);
        putDouble(metadata, "pitch", pitch);
        if (hasEarPoints) {
            putPoint(metadata, "leftEarPoint", leftEarPoint);
            putPoint(metadata, "rightEarPoint", rightEarPoint);
        }
        return metadata;
    }

    /**
     * Order matters. Eyes and mouth corners are reordered first so the left and right comparisons
     * hold, and eyes are placed against the mouth before the head, top and ear points are placed
     * against the eyes. Clamping runs last, so near a border it can undo the spacing. Mouth
     * coordinates are never changed or clamped, though the two corners may swap. Example with
     * padding 20: mouth y values 400, 410 and 405 move a left eye at y 395 up to 380.
     */
    public void applyMargin(int padding) {
        // keep the feature points at least padding pixels apart from each other

        // order eye and mouth points to ensure left eye is always left of right eye, etc
        orderEyes();
        orderMouth();

        // keep eyes above the mouth, head points outside eyes and mouth, ears above the top of the head
        if (leftEyePoint.y > Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - padding) {
            leftEyePoint.y = Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - padding;
        }
        if (rightEyePoint.y > Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - padding) {
            rightEyePoint.y = Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - padding;
        }
        if (leftHeadPoint.x > Math.min(leftEyePoint.x, leftMouthPoint.x) - padding) {
            leftHeadPoint.x = Math.min(leftEyePoint.x, leftMouthPoint.x) - padding;
        }
        if (rightHeadPoint.x < Math.max(rightEyePoint.x, rightMouthPoint.x) + padding) {
            rightHeadPoint.x = Math.max(rightEyePoint.x, rightMouthPoint.x) + padding;
        }
        if (topHeadPoint.y > Math.min(leftEyePoint.y, rightEyePoint.y) - padding) {
            topHeadPoint.y = Math.min(leftEyePoint.y, rightEyePoint.y) - padding;
        }
        if (chinPoint.y < Math.max(Math.max(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) + padding) {
            chinPoint.y = Math.max(Math.max(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) + padding;
        }
        if (leftHeadPoint.y < topHeadPoint.y + padding) {
            leftHeadPoint.y = topHeadPoint.y + padding;
        }
        if (rightHeadPoint.y < topHeadPoint.y + padding) {
            rightHeadPoint.y = topHeadPoint.y + padding;
        }
        if (leftHeadPoint.y > chinPoint.y - padding) {
            leftHeadPoint.y = chinPoint.y - padding;
        }
        if (rightHeadPoint.y > chinPoint.y - padding) {
            rightHeadPoint.y = chinPoint.y - padding;
        }
        // Ears are pushed to either side of the top-of-head point and above it.
        if (leftEarPoint.x > topHeadPoint.x - padding) {
            leftEarPoint.x = topHeadPoint.x - padding;
        }
        if (leftEarPoint.y > topHeadPoint.y - padding) {
            leftEarPoint.y = topHeadPoint.y - padding;
        }
        if (rightEarPoint.x < topHeadPoint.x + padding) {
            rightEarPoint.x = topHeadPoint.x + padding;
        }
        if (rightEarPoint.y > topHeadPoint.y - padding) {
            rightEarPoint.y = topHeadPoint.y - padding;
        }

        // keep eye, head and ear points inside the boundary of the crop area (regardless of margin padding)
        clampPoint(leftEyePoint);
        clampPoint(rightEyePoint);
        clampPoint(leftHeadPoint);
        clampPoint(rightHeadPoint);
        clampPoint(topHeadPoint);
        clampPoint(chinPoint);
        clampPoint(leftEarPoint);
        clampPoint(rightEarPoint);
    }

    /**
     * Keeps the point at least 10 pixels from each edge; at width 640, an x of 700 becomes 630 and
     * an x of -5 becomes 10.
     */
    private void clampPoint(Point p) {
        if (p.x <= 10) {
            p.x = 10;
        }
        if (p.x >= width - 10) {
            p.x = width - 10;
        }
        if (p.y <= 10) {
            p.y = 10;
        }
        if (p.y >= height - 10) {
            p.y = height - 10;
        }
    }

    /**
     * Swaps the Point objects, not their values, so a reference taken earlier keeps pointing at
     * the same Point, which is now the other eye.
     */
    private void orderEyes() {
        if (leftEyePoint.x > rightEyePoint.x) {
            // swap eyes
            Point tmp = rightEyePoint;
            rightEyePoint = leftEyePoint;
            leftEyePoint = tmp;
        }
    }

    private void orderMouth() {
        if (leftMouthPoint.x > rightMouthPoint.x) {
            // swap mouth points
            Point tmp = leftMouthPoint;
            leftMouthPoint = rightMouthPoint;
            rightMouthPoint = tmp;
        }
    }

    /**
     * Multiplies every point by the size ratio and adopts the new size; a call with the same size
     * does nothing. Example: going from 320x320 to 640x480 doubles x and multiplies y by 1.5. The
     * stored width and height must be nonzero.
     */
    public void resize(int w, int h) {
        // scale all points to match new dimensions
        if (width != w || height != h) {
            float scaleX = (float)w / width;
            float scaleY = (float)h / height;
            leftEyePoint.scale(scaleX, scaleY);
            rightEyePoint.scale(scaleX, scaleY);
            leftMouthPoint.scale(scaleX, scaleY);
            centreMouthPoint.scale(scaleX, scaleY);
            rightMouthPoint.scale(scaleX, scaleY);
            leftHeadPoint.scale(scaleX, scaleY);
            rightHeadPoint.scale(scaleX, scaleY);
            topHeadPoint.scale(scaleX, scaleY);
            chinPoint.scale(scaleX, scaleY);
            leftEarPoint.scale(scaleX, scaleY);
            rightEarPoint.scale(scaleX, scaleY);
            width = w;
            height = h;
        }
    }

    /**
     * Example with height 640: a stored y of 500 becomes 140. A value that fails to parse becomes
     * (0,0) and so lands at y equal to height.
     */
    private Point readPoint(JSONObject metadata, String key) throws JSONException {
        // metadata measures y from the bottom edge; flip it to a top-left origin
        Point result = new Point(metadata.getString(key));
        result.y = height - result.y;
        return result;
    }

    private void putPoint(JSONObject metadata, String key, Point p) {
        // flip y back to the metadata coordinate system, measured from the bottom edge
        Point convert = new Point(p.x, p.y);
        convert.y = height - convert.y;
        try {
            metadata.put(key, convert.encode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * org.json rejects NaN and infinite values with JSONException, which is only printed, leaving
     * the key out of the JSON.
     */
    private void putDouble(JSONObject metadata, String key, double v) {
        try {
            metadata.put(key, v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

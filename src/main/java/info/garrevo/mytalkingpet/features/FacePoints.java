/*
 * Holds eleven facial landmark points for an image of a known width and height, plus a pitch
 * value, and keeps them consistent while they are edited. Points come either from a default layout
 * scaled to the image or from a JSON object. Y values are flipped against the stored height when
 * they are read, and flipped back by toJson when they are written. clampToMargin reorders and
 * pushes points so the eyes sit between the top and the mouth, the sides lie outside the eyes and
 * mouth, and the ears sit above the top, then keeps most points inside the image. resize rescales
 * every point in place when the image size changes, and copy gives an independent deep copy for
 * edits that must not touch the original.
 */
package info.garrevo.mytalkingpet.features;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FacePoints implements Serializable {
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
     * Pitch defaults to 6 here and again in initPoints; the JSON constructor keeps this value when
     * no "pitch" key is stored.
     */
    public float pitch = 6;

    /**
     * Image size that the point coordinates refer to: readPoint and putPoint flip Y against
     * height, clampPoint bounds points by both, and resize compares a new size with them.
     */
    private int width;
    private int height;

    /**
     * Set false only when the ear points came from the fallback; toJson then leaves them out, so a
     * later load computes them again.
     */
    public boolean hasEarPoints = true;

    /**
     * Delegates to copy() rather than Object.clone(), so the private constructor and the per-point
     * copies are used.
     */
    public Object clone() {
        return copy();
    }

    private FacePoints() {
        // for the clone function
    }

    /**
     * Starts from the default layout; density only scales the mouth corner offsets.
     */
    public FacePoints(int width, int height, float density) {
        initPoints(width, height, density);
    }

    /**
     * Never throws: any JSONException in the block below replaces every point with the default
     * layout.
     */
    public FacePoints(int width, int height, float density, JSONObject jsonObject) {
        // Width and height must be set before any readPoint call, because each read flips Y
        // against height and the ear fallback reads width.
        this.width = width;
        this.height = height;

        try {
            leftEyePoint = readPoint(jsonObject, "leftEyePoint");
            rightEyePoint = readPoint(jsonObject, "rightEyePoint");
            leftMouthPoint = readPoint(jsonObject, "leftMouthPoint");
            centreMouthPoint = readPoint(jsonObject, "centreMouthPoint");
            rightMouthPoint = readPoint(jsonObject, "rightMouthPoint");
            leftHeadPoint = readPoint(jsonObject, "leftHeadPoint");
            rightHeadPoint = readPoint(jsonObject, "rightHeadPoint");
            chinPoint = readPoint(jsonObject, "chinPoint");
            topHeadPoint = readPoint(jsonObject, "topHeadPoint");

            // Both ear keys are required; a single stored ear key is ignored and the fallback is
            // used.
            if (jsonObject.has("leftEarPoint") && jsonObject.has("rightEarPoint")) {
                leftEarPoint = readPoint(jsonObject, "leftEarPoint");
                rightEarPoint = readPoint(jsonObject, "rightEarPoint");
                hasEarPoints = true;
            } else {
                // Fall back to default ear points when none are stored
                int distance = (int)(this.width * 0.2);
                // Same formula as initPoints: width 600 gives distance 120 and an ear Y of 60, at
                // the X of each head side point.
                leftEarPoint = new Point(leftHeadPoint.x, distance / 2);
                rightEarPoint = new Point(rightHeadPoint.x, distance / 2);
                hasEarPoints = false;
            }

            if (jsonObject.has("pitch")) {
                pitch = (float)jsonObject.getDouble("pitch");
            }
        } catch (JSONException e) {
            // If anything goes wrong just fall back to default points
            initPoints(width, height, density);
        }
    }

    /**
     * Each point goes through Point.copy() instead of being shared, because clampToMargin and
     * resize change points in place.
     */
    public FacePoints copy() {
        FacePoints o = new FacePoints();

        o.width = this.width;
        o.height = this.height;
        o.hasEarPoints = this.hasEarPoints;

        o.leftEyePoint = leftEyePoint.copy();
        o.rightEyePoint = rightEyePoint.copy();
        o.leftMouthPoint = leftMouthPoint.copy();
        o.centreMouthPoint = centreMouthPoint.copy();
        o.rightMouthPoint = rightMouthPoint.copy();
        o.leftHeadPoint = leftHeadPoint.copy();
        o.rightHeadPoint = rightHeadPoint.copy();
        o.topHeadPoint = topHeadPoint.copy();
        o.chinPoint = chinPoint.copy();
        o.leftEarPoint = leftEarPoint.copy();
        o.rightEarPoint = rightEarPoint.copy();

        o.pitch = this.pitch;

        return o;
    }

    /**
     * Worked example with width = height = 600 and density 1: eyes at (200, 240) and (400, 240),
     * mouth corners at (280, 443) and (320, 443), head sides at (120, 300) and (480, 300), chin
     * (300, 540), top (300, 120), ears (120, 60) and (480, 60).
     */
    private void initPoints(int width, int height, float density) {
        this.width = width;
        this.height = height;

        // Eyes sit at one and two thirds across, at height / 2.5; the mouth corners sit 20 dp
        // either side of the centre and 15 dp below the centre mouth point.
        leftEyePoint = new Point(width / 3, (int)(height / 2.5));
        rightEyePoint = new Point(width * 2 / 3, (int)(height / 2.5));
        leftMouthPoint = new Point(width / 2 - (int)(20f * density), (int)(height / 1.4 + 15f * density));
        centreMouthPoint = new Point(width / 2, (height / 1.4));
        rightMouthPoint = new Point(width / 2 + (int)(20f * density), (int)(height / 1.4 + 15f * density));

        int distance = (int)(this.width * 0.2);
        // Side points are inset from each edge by a fifth of the height, at half height; the chin
        // sits a tenth of the width above the bottom, and the top sits a fifth of the width down.
        leftHeadPoint = new Point((int)(this.height * 0.2), this.height / 2);
        rightHeadPoint = new Point(this.width - (int)(this.height * 0.2), this.height / 2);
        chinPoint = new Point(this.width / 2, this.height - (int) (this.width * 0.1));
        topHeadPoint = new Point(this.width / 2, distance);

        // Default ear points are above the default eye points
        leftEarPoint = new Point(this.leftHeadPoint.x, distance / 2);
        rightEarPoint = new Point(this.rightHeadPoint.x, distance / 2);

        pitch = 6;
    }

    /**
     * Writes nine points and pitch, and the ear points only when hasEarPoints is true; each point
     * is stored as its encode() string after the Y flip.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        putPoint(jsonObject, "leftEyePoint", leftEyePoint);
        putPoint(jsonObject, "rightEyePoint", rightEyePoint);
        putPoint(jsonObject, "leftMouthPoint", leftMouthPoint);
        putPoint(jsonObject, "centreMouthPoint", centreMouthPoint);
        putPoint(jsonObject, "rightMouthPoint", rightMouthPoint);
        putPoint(jsonObject, "leftHeadPoint", leftHeadPoint);
        putPoint(jsonObject, "rightHeadPoint", rightHeadPoint);
        putPoint(jsonObject, "chinPoint", chinPoint);
        putPoint(jsonObject, "topHeadPoint", topHeadPoint);
        putDouble(jsonObject, "pitch", pitch);

        if (hasEarPoints) {
            putPoint(jsonObject, "leftEarPoint", leftEarPoint);
            putPoint(jsonObject, "rightEarPoint", rightEarPoint);
        }

        return jsonObject;
    }

    /**
     * Each step works on points already moved by earlier steps, so the order matters: eyes are set
     * from the mouth, head sides and top from the eyes, chin from the mouth, side heights from top
     * and chin, and ears from the top.
     */
    public void clampToMargin(int margin) {
        // Make sure left and right points are in order
        orderEyes();
        orderMouth();

        // Ensure eyes above mouth
        if (leftEyePoint.y > Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - margin) {
            leftEyePoint.y = Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - margin;
        }

        if (rightEyePoint.y > Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - margin) {
            rightEyePoint.y = Math.min(Math.min(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) - margin;
        }

        // Ensure left head is left of the left eye and left mouth
        if (leftHeadPoint.x > Math.min(leftEyePoint.x, leftMouthPoint.x) - margin) {
            leftHeadPoint.x = Math.min(leftEyePoint.x, leftMouthPoint.x) - margin;
        }

        // Ensure right head is right of the right eye and right mouth
        if (rightHeadPoint.x < Math.max(rightEyePoint.x, rightMouthPoint.x) + margin) {
            rightHeadPoint.x = Math.max(rightEyePoint.x, rightMouthPoint.x) + margin;
        }

        // Ensure top of head above eyes
        if (topHeadPoint.y > Math.min(leftEyePoint.y, rightEyePoint.y) - margin) {
            topHeadPoint.y = Math.min(leftEyePoint.y, rightEyePoint.y) - margin;
        }

        // Ensure chin below mouth
        if (chinPoint.y < Math.max(Math.max(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) + margin) {
            chinPoint.y = Math.max(Math.max(leftMouthPoint.y, centreMouthPoint.y), rightMouthPoint.y) + margin;
        }

        // Ensure side points are below the top of the head
        if (leftHeadPoint.y < topHeadPoint.y + margin) {
            leftHeadPoint.y = topHeadPoint.y + margin;
        }

        if (rightHeadPoint.y < topHeadPoint.y + margin) {
            rightHeadPoint.y = topHeadPoint.y + margin;
        }

        // Ensure side points are above chin
        if (leftHeadPoint.y > chinPoint.y - margin) {
            leftHeadPoint.y = chinPoint.y - margin;
        }

        if (rightHeadPoint.y > chinPoint.y - margin) {
            rightHeadPoint.y = chinPoint.y - margin;
        }

        // Ensure ears are above and either side of the top of the head
        if (leftEarPoint.x > topHeadPoint.x - margin) {
            leftEarPoint.x = topHeadPoint.x - margin;
        }

        if (leftEarPoint.y > topHeadPoint.y - margin) {
            leftEarPoint.y = topHeadPoint.y - margin;
        }

        if (rightEarPoint.x < topHeadPoint.x + margin) {
            rightEarPoint.x = topHeadPoint.x + margin;
        }

        if (rightEarPoint.y > topHeadPoint.y - margin) {
            rightEarPoint.y = topHeadPoint.y - margin;
        }

        // This method never moves the mouth points apart from the left/right swap; this bounds
        // step runs last, so the image bounds take priority over the relations set above.
        clampPoint(leftEyePoint);
        clampPoint(rightEyePoint);
        clampPoint(leftHeadPoint);
        clampPoint(rightHeadPoint);
        clampPoint(topHeadPoint);
        clampPoint(chinPoint);
        clampPoint(leftEarPoint);
        clampPoint(rightEarPoint);
    }

    /*
     * Ensure the points remain inside the image bounds.
     */
    private void clampPoint(Point p) {
        // Bounds use a fixed 10 px inset, independent of the margin argument; for example, width
        // 600 keeps X between 10 and 590.
        final int margin = 10;
        if (p.x <= margin) {
            p.x = margin;
        }

        if (p.x >= this.width - margin) {
            p.x = this.width - margin;
        }

        if (p.y <= margin) {
            p.y = margin;
        }

        if (p.y >= this.height - margin) {
            p.y = this.height - margin;
        }
    }

    private void orderEyes() {
        if (leftEyePoint.x > rightEyePoint.x) {
            // Swap
            Point temp = rightEyePoint;

            rightEyePoint = leftEyePoint;
            leftEyePoint = temp;
        }
    }

    private void orderMouth() {
        if (leftMouthPoint.x > rightMouthPoint.x) {
            Point temp = leftMouthPoint;

            leftMouthPoint = rightMouthPoint;
            rightMouthPoint = temp;
        }
    }

    /**
     * Points are scaled in place, and width and height are updated only after scaling; an
     * unchanged size returns early.
     */
    public void resize(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }

        // Both axes are scaled by the width ratio
        final float ratio = ((float)width) / this.width;

        // Going from width 600 to 300 gives a ratio of 0.5 for both axes, whatever the new height
        // is.
        leftEyePoint.scale(ratio, ratio);
        rightEyePoint.scale(ratio, ratio);
        leftMouthPoint.scale(ratio, ratio);
        centreMouthPoint.scale(ratio, ratio);
        rightMouthPoint.scale(ratio, ratio);
        leftHeadPoint.scale(ratio, ratio);
        rightHeadPoint.scale(ratio, ratio);
        topHeadPoint.scale(ratio, ratio);
        chinPoint.scale(ratio, ratio);
        leftEarPoint.scale(ratio, ratio);
        rightEarPoint.scale(ratio, ratio);

        this.width = width;
        this.height = height;
    }

    /**
     * The stored string is turned into a Point by its String constructor before the flip; height
     * 600 and a stored Y of 360 give 240.
     */
    private Point readPoint(JSONObject jsonObject, String key) throws JSONException {
        Point point = new Point(jsonObject.getString(key));

        // Stored points use a flipped Y axis
        point.y = height - point.y;

        return point;
    }

    private void putPoint(JSONObject jsonObject, String key, Point point) {
        // Works on a new Point so the live point keeps its on-screen Y; the flip is its own
        // inverse, so readPoint with the same height gets back the same Y.
        Point editPoint = new Point(point.x, point.y);

        // Flip Y back to the stored orientation
        editPoint.y = height - editPoint.y;

        try {
            // On failure the trace is printed and the key is left out of the object.
            jsonObject.put(key, editPoint.encode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putDouble(JSONObject jsonObject, String key, double value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
};

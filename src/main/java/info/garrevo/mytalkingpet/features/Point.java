/*
 * A mutable float 2D point whose "{x,y}" text form is read by the String constructor and written
 * by encode.
 */
package info.garrevo.mytalkingpet.features;

import java.io.Serializable;

public class Point implements Serializable {
    public float x = 0.0f;
    public float y = 0.0f;

    @Override
    public Object clone() {
        return copy();
    }

    public Point() {

    }

    public Point(double x, double y) {
        this.x = (float)x;
        this.y = (float)y;
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Example: "{12.5,40}" splits at the comma and strips the braces, giving x 12.5 and y 40;
     * null, a missing comma or a non-number gives (0,0).
     */
    public Point(String value) {
        try {
            String[] values = value.split(",");
            x = Float.valueOf(values[0].replace("{", ""));
            y = Float.valueOf(values[1].replace("}", ""));
        } catch (Exception ignored) {
            // default to 0,0
            x = 0.0f;
            y = 0.0f;
        }
    }

    public String encode() {
        return
                "{" + Float.toString(x) +
                "," + Float.toString(y) +
                "}";
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void scale(float scaleX, float scaleY) {
        x *= scaleX;
        y *= scaleY;
    }

    /**
     * Rounds half up for non-negative values, for example 2.5 gives 3 and 2.4 gives 2.
     */
    public int roundedX() {
        return (int)(x + 0.5f);
    }

    public int roundedY() {
        return (int)(y + 0.5f);
    }

    public Point copy() {
        return new Point(x, y);
    }
}

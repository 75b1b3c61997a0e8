package info.garrevo.mytalkingpet.ui;

/**
 * The measured width and height of a piece of text, in pixels.
 */
public class TextBounds {
    private final float width;
    private final float height;

    public TextBounds(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}

package info.garrevo.mytalkingpet.main;

import info.garrevo.mytalkingpet.ndk.MTPJNILib;

/**
 * Connects a list of values to a texture slot to cycle through
 */
class CycleSelector {
    private MTPJNILib.TextureSlot textureSlot;
    private int[] values;
    private int[] extras;

    /**
     * Current index
     */
    private int index;

    /**
     * Index -1 means nothing is selected, and currentValue is then 0.
     */
    public CycleSelector(MTPJNILib.TextureSlot textureSlot, int[] values) {
        this.index = -1;
        this.textureSlot = textureSlot;
        this.values = values;
    }

    /**
     * extras is indexed with the same index as values, so it needs at least values.length entries.
     */
    public CycleSelector(MTPJNILib.TextureSlot textureSlot, int[] values, int[] extras) {
        this(textureSlot, values);

        this.extras = extras;
    }

    /**
     * Advances this cycler to its next state
     */
    public void advance() {
        // With three values the index runs -1, 0, 1, 2, -1. With an empty array it stays at -1.
        index++;
        if (index >= values.length) {
            index = -1;
        }
    }

    /**
     * Get the current value
     * @return integer value
     */
    public int currentValue() {
        return (index < 0) ? 0 : values[index];
    }

    public MTPJNILib.TextureSlot getTextureSlot() {
        return textureSlot;
    }

    /**
     * Get the extra value for this selection if one exists
     * Will return -1 if the extra values buffer is not set
     * or no value is selected
     *
     * @return extra value
     */
    public int currentExtra() {
        if (extras != null && index >= 0) {
            return extras[index];
        } else {
            return -1;
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * The index is not checked; it must be -1 or a valid index into values.
     */
    public void setIndex(int index) {
        this.index = index;
    }
}

package info.garrevo.mytalkingpet.shared;

/**
 * The current voice loudness, set from the audio thread and read on the GL thread.
 */
public class VoiceLevel {
    private volatile float value;

    public VoiceLevel(float value) {
        this.value = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}

package info.garrevo.mytalkingpet.main;

/**
 * A functional interface for providing an integer value
 */
public interface ValueProvider {
    /**
     * Gets the value
     * @return value
     */
    int getValue();
}

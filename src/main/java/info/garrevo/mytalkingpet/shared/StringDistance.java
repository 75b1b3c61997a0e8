package info.garrevo.mytalkingpet.shared;

/**
 * All three methods return 0 for any input, including null.
 */
public class StringDistance {
    public static int calcSimilarity(String content, String phrase) {
        return 0;
    }

    public static int calcOverlap(String content, String phrase) {
        return 0;
    }

    public static int calcEditDistance(String content, String phrase) {
        return 0;
    }

}

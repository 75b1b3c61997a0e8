package info.garrevo.mytalkingpet.shared;

/**
 * A log call that is switched off: it logs nothing and returns 0, for any input, including null.
 */
public class DisabledLog {
    public static int log(String tag, String message) {
        return 0;
    }

}

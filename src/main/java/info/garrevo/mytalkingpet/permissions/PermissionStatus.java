/*
 * Holds per-feature status strings that start as ENABLED and a share counter starting at zero. Its
 * three flag methods each return false whatever the fields hold.
 */
package info.garrevo.mytalkingpet.permissions;

/**
 * What the user may do. This is the paid build: a paid install has every feature, so camera,
 * read (share) and write (effects) are all enabled and there is no "pro" upgrade.
 */
public class PermissionStatus {
    public static final String ENABLED = "ENABLED";
    public static final String DISABLED = "DISABLED";

    public String cameraStatus = ENABLED;
    public String readStatus = ENABLED;
    public String writeStatus = ENABLED;
    public int shareCount = 0;

    public boolean isPro() {
        return false;
    }

    /**
     * Delegates to isPro, so both always give the same answer.
     */
    public boolean hasPro() {
        return isPro();
    }

    public boolean isFree() {
        return false;
    }
}

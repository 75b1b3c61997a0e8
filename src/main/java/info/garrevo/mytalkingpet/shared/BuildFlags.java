package info.garrevo.mytalkingpet.shared;

/**
 * The version flags are read once, from the running device, when the class loads.
 */
public class BuildFlags {
    // API 23
    public static boolean hasMarshmallow = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M);

    public static boolean debugMode = false;

    // API 21
    public static final boolean hasLollipop = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
}

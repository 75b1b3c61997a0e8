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

    // PetActivity shows the pet only after a shared-element enter transition (from Lollipop), so
    // the feature screen opens it with one
    public static final boolean sharedElementTransitionsEnabled = hasLollipop;

    // The crop opens the feature screen without a shared element, so the editable view is shown
    // at once rather than at the end of an enter transition
    public static final boolean showFeatureViewImmediately = true;
}

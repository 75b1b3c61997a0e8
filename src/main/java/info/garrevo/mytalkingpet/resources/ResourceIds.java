package info.garrevo.mytalkingpet.resources;

import info.garrevo.mytalkingpet.plus.R;

/**
 * Resource ids gathered under the names the views read them by.
 */
public class ResourceIds {

    public static class StyleableAttrs {
        // In the order of the indexes TextAndImageButton reads: 0 text colour, 1 icon, 2 icon
        // tint, 3 text, 4 background mode, 5 custom tint.
        public static final int[] TextAndImageButton = new int[]{
                R.attr.tibTextColor,
                R.attr.tibIcon,
                R.attr.tibIconTint,
                R.attr.tibText,
                R.attr.tibBackgroundMode,
                R.attr.tibCustomTint
        };
    }
}

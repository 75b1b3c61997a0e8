/*
 * Stand-in for BlurView's RenderScriptBlur (a renderer, not served by any registry here): it
 * blurs nothing.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
    public RenderScriptBlur(Context context) {
    }
}

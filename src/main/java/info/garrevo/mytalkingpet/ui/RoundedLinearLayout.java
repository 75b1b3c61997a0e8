package info.garrevo.mytalkingpet.ui;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose content is clipped to rounded corners, with the radius PetActivity gives
 * its image (5% of the width).
 */
public class RoundedLinearLayout extends LinearLayout {
    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() * 0.05f);
            }
        });
        setClipToOutline(true);
    }
}

// Stand-in for the Anvato player SDK, which can't be had here: the player's view tree, with no
// video surface. Child 0 holds the ad overlay, the caption container and the controls.
package com.anvato.androidsdk.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.anvato.androidsdk.R;
import com.anvato.androidsdk.util.EnhancedTextView;

public class AnvatoPlayerUI extends RelativeLayout {
    public AnvatoPlayerUI(Context context) {
        super(context);
        FrameLayout adContent = holding(new View(context));
        EnhancedTextView captionText = new EnhancedTextView(context);
        captionText.setId(R.id.ccRawText);
        FrameLayout exo = holding(holding(adContent), holding(captionText), holding(new View(context)));
        addView(exo);
    }

    private FrameLayout holding(View... children) {
        FrameLayout layout = new FrameLayout(getContext());
        for (View child : children) {
            layout.addView(child);
        }
        return layout;
    }
}

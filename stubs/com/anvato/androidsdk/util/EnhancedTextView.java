// Stand-in for the Anvato player SDK, which can't be had here: the caption text view.
package com.anvato.androidsdk.util;

import android.content.Context;
import android.widget.TextView;

public class EnhancedTextView extends TextView {
    public EnhancedTextView(Context context) {
        super(context);
    }
}

// Stand-in for the Anvato player SDK, which can't be had here: its log writes to android.util.Log.
package com.anvato.androidsdk.util;

import android.util.Log;

public class AnvtLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}

// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: UI blocks run on the main looper after what is already
// queued there, as React Native runs them after its pending view operations.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.NativeModule;

public class UIManagerModule implements NativeModule {
    public final NativeViewHierarchyManager viewHierarchyManager = new NativeViewHierarchyManager();

    public void addUIBlock(UIBlock block) {
        new Handler(Looper.getMainLooper()).post(() -> block.execute(viewHierarchyManager));
    }
}

// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: the native views by React tag, which the host registers.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

public class NativeViewHierarchyManager {
    private final SparseArray<View> views = new SparseArray<>();

    public void registerView(int reactTag, View view) {
        views.put(reactTag, view);
    }

    public View resolveView(int reactTag) {
        return views.get(reactTag);
    }
}

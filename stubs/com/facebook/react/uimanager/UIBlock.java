// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: a block of work on the native views.
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}

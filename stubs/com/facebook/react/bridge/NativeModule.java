// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: a module that JavaScript calls.
package com.facebook.react.bridge;

public interface NativeModule {
}

// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: a map handed to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);

    String getString(String key);
}

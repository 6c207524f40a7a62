// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: the arguments of a command from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {
    String getString(int index);

    boolean getBoolean(int index);

    int getInt(int index);

    double getDouble(int index);
}

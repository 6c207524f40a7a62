// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: the application's context.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}

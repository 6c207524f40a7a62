// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: a view's context, which shares the application context's
// activity and modules.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext applicationContext;

    public ThemedReactContext(ReactApplicationContext applicationContext, Context base) {
        super(base);
        this.applicationContext = applicationContext;
    }

    @Override
    public Activity getCurrentActivity() {
        return applicationContext.getCurrentActivity();
    }

    @Override
    public <T> T getNativeModule(Class<T> type) {
        return applicationContext.getNativeModule(type);
    }

    @Override
    public <T> T getJSModule(Class<T> type) {
        return applicationContext.getJSModule(type);
    }
}

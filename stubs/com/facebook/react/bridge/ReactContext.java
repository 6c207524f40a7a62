// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: the context that the host hands to its views. The host's side
// sets the current activity and registers modules, the JavaScript ones among them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.uimanager.UIManagerModule;
import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> modules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
        modules.put(UIManagerModule.class, new UIManagerModule());
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public <T> void registerModule(Class<T> type, T module) {
        modules.put(type, module);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getNativeModule(Class<T> type) {
        return type.cast(modules.get(type));
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(modules.get(type));
    }
}

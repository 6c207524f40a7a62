// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: a view manager. The host's side creates views and sets
// each prop through the method that names it with @ReactProp.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;

public abstract class SimpleViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void receiveCommand(T root, String commandId, ReadableArray args) {
    }

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    public void updateProperty(T view, String name, Object value) throws ReflectiveOperationException {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(this, view, value);
                return;
            }
        }
        throw new NoSuchMethodException("No prop " + name + " on " + getName());
    }
}

// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: the JavaScript side's event emitter.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}

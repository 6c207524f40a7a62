// Stand-in for React Native, the host, whose Android library needs native code and a JavaScript
// engine that cannot run here: maps handed to JavaScript, kept in Java.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    private static class JavaOnlyMap extends LinkedHashMap<String, String> implements WritableMap {
        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public String getString(String key) {
            return get(key);
        }
    }
}

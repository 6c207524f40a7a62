package com.welvatro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager

/** The package that the React Native app registers: the player's view manager and no native modules. */
class WelvaTroPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<NativeModule>()

    override fun createViewManagers(reactContext: ReactApplicationContext) = listOf<SimpleViewManager<*>>(WelvaTroManager())
}

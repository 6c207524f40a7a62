package com.welvatro

import android.app.Activity
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import org.robolectric.Robolectric

const val STATION_TAG = "https://pubads.g.doubleclick.net/gampad/ads?iu=/1234/demo&impl=s&output=xml_vast4" +
    "&correlator=[RANDOMNUMBER]&cust_params=bundle%3D[APP_BUNDLE]%26name%3D[APP_NAME]%26article%3D[ARTICLEID]" +
    "%26cat%3D[CATEGORY]%26ua%3D[DEVICE_UA]%26idfa%3D[AD_IDFA]%26ip%3D[IP_ADDR]"

/** React Native's part in the tests: an activity, the React context on it, and JavaScript's event emitter. */
class TestHost(activityClass: Class<out Activity> = Activity::class.java) {
    val activity: Activity = Robolectric.buildActivity(activityClass).setup().get()
    val events = mutableListOf<Pair<String, WritableMap>>()
    val context = ReactApplicationContext(activity.applicationContext).apply {
        setCurrentActivity(activity)
        registerModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { name, data -> events.add(name to data as WritableMap) })
    }

    init {
        // WelvaTro is one instance per process; each test starts as a new process would.
        WelvaTro::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun player(): WelvaTro = WelvaTro.getInstance(context).apply {
        setAppKey("app-key")
        setSecKey("sec-key")
    }

    /** As React Native mounts the view: the package's manager creates it and sets its key props. */
    @Suppress("UNCHECKED_CAST")
    fun mount(): Pair<SimpleViewManager<View>, View> {
        val manager = WelvaTroPackage().createViewManagers(context).single { it.name == "WelvaTro" } as SimpleViewManager<View>
        val view = manager.createView(ThemedReactContext(context, activity))
        manager.updateProperty(view, "appKey", "app-key")
        manager.updateProperty(view, "secKey", "sec-key")
        return manager to view
    }

    fun events(channel: String) = events.filter { it.first == channel }.map { it.second.getString("event") }

    fun lastBundle(event: String) = events.last { it.second.getString("event") == event }.second.getString("bundle")
}

/** The 18 arguments of JavaScript's load command for a station VOD video from the catalog. */
fun stationLoadArgs(): JavaOnlyArray = JavaOnlyArray.of("4567", false, true, false, "post-9", STATION_TAG, "local news",
    "asset-1", "persist-1", "demo-site.example", "1", "KDEM", "ppid-7", "Storm & flood", "/1234/demo", "article",
    "https://demo-site.example/storm", false)

fun WelvaTro.loadVideo(
    videoId: String = "4567",
    isLive: Boolean = false,
    startMuted: Boolean = true,
    vastTag: String = STATION_TAG,
    privacyFlag: String = "1",
    persistentId: String = "persist-1",
    disableAds: Boolean = false
) = load(videoId, isLive, true, startMuted, "post-9", vastTag, "local news", "asset-1", persistentId, "demo-site.example",
    privacyFlag, "KDEM", "ppid-7", "Storm & flood", "/1234/demo", "article", "https://demo-site.example/storm", disableAds)

/*
 * Hosts an Anvato player UI inside a React Native RelativeLayout, configures the SDK and its ad
 * and analytics plugins, loads videos, and forwards player callbacks to JavaScript as device
 * events. load picks one of two paths by the host app's package name. The isNewsNation path fills
 * a VMAP ad tag with placeholders and, for on-demand video, waits for two deal-code HTTP responses
 * before calling setupSDK and loading. The station path renders its tag at once and writes DFP
 * parameters into the config that setupSDK has just created. Fullscreen moves the player UI into a
 * React view found by its tag and remembers the old parent, and an orientation listener then
 * drives onOrientationChange and layoutPlayer. SDK callbacks arrive in onDataEvent and
 * onVideoEvent and leave through onEvent and sendEvent; the companion object keeps one shared
 * instance.
 */
package com.welvatro

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.anvato.androidsdk.integration.AnvatoConfig
import com.anvato.androidsdk.integration.AnvatoGlobals.AnvatoDataEventListener
import com.anvato.androidsdk.integration.AnvatoGlobals.AnvatoVideoEventListener
import com.anvato.androidsdk.integration.AnvatoGlobals.DataEvent
import com.anvato.androidsdk.integration.AnvatoGlobals.VideoEvent
import com.anvato.androidsdk.integration.AnvatoGlobals.VideoType
import com.anvato.androidsdk.integration.AnvatoPlaybackOptions
import com.anvato.androidsdk.integration.AnvatoSDK
import com.anvato.androidsdk.integration.AnvatoSDKException
import com.anvato.androidsdk.player.AnvatoPlayerUI
import com.anvato.androidsdk.util.AnvtLog
import com.anvato.androidsdk.util.EnhancedTextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerModule
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.UnsupportedEncodingException
import java.net.NetworkInterface
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * setupSDK passes this object as both the data listener and the video listener, so every SDK
 * callback arrives in onDataEvent or onVideoEvent below.
 */
class WelvaTro(context: ReactContext) : RelativeLayout(context), AnvatoDataEventListener, AnvatoVideoEventListener {
    /**
     * Set by setAppKey and setSecKey and read only when setupSDK creates a new config, so both
     * must be set before load; a later change takes effect at the next setupSDK.
     */
    private var anvack: String? = null
    private var anvSeckey: String? = null
    /**
     * Null until setupSDK succeeds and null again after closePlayer; player commands use safe
     * calls, so a command sent while it is null does nothing.
     */
    internal var anvSDK: AnvatoSDK? = null
    /**
     * Degrees of the orientation last applied (0, 90 or 270); setupOnExitFullscreen hands it to
     * onOrientationChange and then resets it to 0.
     */
    internal var lastOrientation = 0
    /**
     * A new listener is created on each fullscreen entry; the previous one is disabled first, and
     * the current one is disabled on exit.
     */
    private var orientationListener: OrientationEventListener? = null
    /**
     * Parent the player UI had before fullscreen moved it; setupOnExitFullscreen puts the UI back
     * here and does nothing while this is null.
     */
    private var playerWrapper: ViewGroup? = null
    /**
     * Measured width and height of the fullscreen target view; null until the first fullscreen UI
     * block has run.
     */
    private var initialVideoSize: Pair<Int, Int>? = null
    /**
     * While true, VIDEO_PLAYHEAD events are not forwarded to JavaScript; load resets it to false.
     */
    private var scrubberSliding = false

    /**
     * Both error texts are only written to the SDK log.
     */
    private val ERROR_INIT = "ERROR: Unable to init ANVPlayerSDK. Config not properly initialized?"
    private val ERROR_JSON = "ERROR: Failed to parse data for data/video event"
    /**
     * DATA_EVENT and VIDEO_EVENT are the event names passed to emit; the names that follow travel
     * as the "event" value inside the payload.
     */
    private val DATA_EVENT = "DATA_EVENT"
    private val VIDEO_EVENT = "VIDEO_EVENT"
    /**
     * Keys of the map sent with every event: the event name and a JSON string, or "" when there is
     * no data.
     */
    private val EVENT_KEY = "event"
    private val BUNDLE_KEY = "bundle"
    private val LOAD_SUCCESS = "LOAD_SUCCESS"
    private val VIDEO_PREPARED = "VIDEO_PREPARED"
    private val VIDEO_TAPPED = "VIDEO_TAPPED"
    private val VIDEO_START = "VIDEO_START"
    private val VIDEO_AD_POD_START = "VIDEO_AD_POD_START"
    private val VIDEO_AD_STARTED = "VIDEO_AD_STARTED"
    private val VIDEO_CONTENT_STARTED = "VIDEO_CONTENT_STARTED"
    private val VIDEO_PAUSED = "VIDEO_PAUSED"
    private val VIDEO_RESUMED = "VIDEO_RESUMED"
    private val VIDEO_ENDED = "VIDEO_ENDED"
    private val VIDEO_PLAYHEAD = "VIDEO_PLAYHEAD"
    private val VIDEO_MUTED = "VIDEO_MUTED"
    private val VIDEO_UNMUTED = "VIDEO_UNMUTED"
    private val VIDEO_ROTATED = "VIDEO_ROTATED"
    private val IMA_AD_SKIPPED = "IMA_AD_SKIPPED"
    private val ON_ROTATE = "ON_ROTATE"

    private val TAG = "AnvatoPlayer"

    private var reactContext: ReactContext? = null
    private var activity: Activity? = null
    private var anvPlayerUI: AnvatoPlayerUI? = null
    private var advertisingId: String? = null
    /**
     * Created on the first deal-code request; reactContext is assigned in init, before any request
     * can run.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(reactContext) }

    /**
     * Builds the player UI from the current activity at full width and wrapped height, on a black
     * background, as this layout's top child.
     */
    init {
        reactContext = context
        activity = context.getCurrentActivity()
        anvPlayerUI = AnvatoPlayerUI(activity)
        anvPlayerUI?.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setBackgroundColor(Color.BLACK)
        addView(anvPlayerUI)
        bringChildToFront(anvPlayerUI)

        // The advertising id is fetched off the main thread; until it returns, advertisingId is
        // null and every reader substitutes "".
        AsyncTask.execute {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext())
            advertisingId = adInfo?.id
        }
    }

    fun setAppKey(appKey: String) {
        anvack = appKey
    }

    fun setSecKey(secKey: String) {
        anvSeckey = secKey
    }

    /**
     * Must run before any anvSDK call: closes the previous SDK, rebuilds the player UI if
     * closePlayer removed it, creates a fresh config, sets plugins, then gets a new SDK bound to
     * this object's listeners and attaches it to the UI. With the default null userAgent the DFP
     * user agent is not set.
     */
    internal fun setupSDK(vastTag: String?, isLive: Boolean, disableAds: Boolean, privacyFlag: String?, userAgent: String? = null) {
        try {
            // The old SDK is closed and dropped before the new config is created, so commands sent
            // during setup find no SDK.
            anvSDK?.close()
            anvSDK = null
            // closePlayer sets anvPlayerUI to null; it is rebuilt here so the next load has a view
            // to render into.
            if (anvPlayerUI == null) {
                anvPlayerUI = AnvatoPlayerUI(activity)
                anvPlayerUI?.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(anvPlayerUI)
                bringChildToFront(anvPlayerUI)
            }
            // Each call replaces the whole config, so plugin settings from an earlier load do not
            // carry over, and everything below must be set again after this line.
            AnvatoConfig.createNew(reactContext, anvack, anvSeckey, JSONObject(), "https://access.mp.lura.live")
            try {
                val config = AnvatoConfig.getInstance()
                val videoPlugin = config.video
                // disableAds turns off both the IMA and DFP plugins; the ad tag and user agent are
                // handed over only while ads are on.
                videoPlugin.isImaSdkEnabled = !disableAds
                val dfpPlugin = config.dfp
                dfpPlugin.setPluginEnabled(!disableAds)
                if (!disableAds) {
                    dfpPlugin.setDFPClientParam(AnvatoConfig.DFPClientParam.adTagUrl, vastTag)
                    if (userAgent != null) {
                        dfpPlugin.setDFPClientParam(AnvatoConfig.DFPClientParam.userAgent, userAgent)
                    }
                }
                val comscorePlugin = config.comscore
                // Apps other than isNewsNation get comscore on with a fixed c2 value, whatever
                // privacyFlag holds.
                if (!isNewsNation()) {
                    comscorePlugin.setPluginEnabled(true)
                    comscorePlugin.setParam(AnvatoConfig.ComscoreParam.c2.toString(), "YOUR_COMSCORE_C2_ID")
                } else {
                    // comscore is enabled only when privacyFlag parses to exactly 1. A null, empty or
                    // non-numeric flag leaves it off.
                    comscorePlugin.setPluginEnabled(privacyFlag?.toIntOrNull() == 1)
                }
                // The PAL plugin is enabled only for live streams outside isNewsNation;
                // loadStationVideo sets its ppid and description_url after this call.
                if (isLive && !isNewsNation()) {
                    val palPlugin = config.pal
                    palPlugin.setPluginEnabled(true)
                }
            } catch (e: AnvatoSDKException) {
                e.printStackTrace()
            }
            anvSDK = AnvatoSDK.getInstance(reactContext, this, this)
            // Error is not an AnvatoSDKException, so it escapes the outer catch and reaches the
            // caller of setupSDK.
            if (anvSDK == null) throw Error()
            anvSDK?.video?.initPlayer(reactContext, anvPlayerUI)
            // The SDK's own control bar is hidden in every app.
            anvSDK?.ui?.controlBar?.setVisibility(View.INVISIBLE)
            // Volume, caption text size and the progress icon are changed only for apps other than
            // isNewsNation.
            if (!isNewsNation()) {
                anvSDK?.video?.setVolume(1f)
                anvSDK?.ui?.cc?.setClosedCaptionTextSize(11)
                anvSDK?.ui?.player?.setProgressBarIcon(null)
            }
        } catch (e: AnvatoSDKException) {
            AnvtLog.e(TAG, ERROR_INIT)
        }
    }

    /**
     * Writes ad-request parameters into the dfp plugin of the current config, so it has to run
     * after setupSDK. Example: width "1080", height "608", app "App", package "com.x" and no id
     * yet give params "playerwidth=1080&playerheight=608&an=App&msid=com.x&rdid=&is_lat=0".
     */
    fun setDFPParams(
        ppid: String,
        appName: String,
        packageName: String,
        playerWidth: String,
        playerHeight: String,
        descriptionUrl: String) {

        var adId = advertisingId
        // is_lat is 1 only when an advertising id has been fetched and is non-empty. Before the
        // background lookup finishes, is_lat is 0 and params carries an empty rdid.
        val  isLat = if (adId != null && adId.isNotEmpty()) 1 else 0
        // Values are joined without URL encoding, so an app name holding spaces or "&" goes into
        // params as it is.
        var params = "playerwidth=" + playerWidth + "&playerheight=" + playerHeight + "&an=" + appName + "&msid=" + packageName + "&rdid=" + (adId ?: "") + "&is_lat=" + isLat

        val dfpPlugin = AnvatoConfig.getInstance().dfp
        // rdid and is_lat are set as parameters of their own as well as inside params.
        dfpPlugin.setParam("rdid", advertisingId ?: "")
        dfpPlugin.setParam("is_lat", isLat.toString())
        dfpPlugin.setParam("idtype", "adid")
        dfpPlugin.setParam("ppid", ppid)
        dfpPlugin.setParam("description_url", descriptionUrl)
        dfpPlugin.setParam("params", params)
        dfpPlugin.setParam("server_url", "https://pubads.g.doubleclick.net/gampad/live/ads?")
    }


    /**
     * Resets scrubbing, then branches on the package name. videoAssetId, persistentId, postTitle,
     * adUnitPath and pageType are read only on the isNewsNation path; siteDomain, station and ppid
     * only on the station path.
     */
    fun load(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        videoAssetId: String,
        persistentId: String,
        siteDomain: String,
        privacyFlag: String,
        station: String,
        ppid: String,
        postTitle: String,
        adUnitPath: String,
        pageType: String,
        descriptionUrl: String,
        disableAds: Boolean
    ) {

        scrubberSliding = false
        if (isNewsNation()) {
            loadNewsNationVideo(
                videoId,
                isLive,
                autoplay,
                startMuted,
                postId,
                vastTag,
                category,
                videoAssetId,
                persistentId,
                privacyFlag,
                postTitle,
                adUnitPath,
                pageType,
                descriptionUrl,
                disableAds
            )
        } else {
            loadStationVideo(
                videoId,
                isLive,
                autoplay,
                startMuted,
                postId,
                vastTag,
                category,
                siteDomain,
                privacyFlag,
                station,
                ppid,
                descriptionUrl,
                disableAds
            )
        }
    }

    /**
     * Live video is set up and loaded at once with the unfilled tag; on-demand video waits for
     * both deal-code responses, then renders the tag and loads.
     */
    private fun loadNewsNationVideo(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        videoAssetId: String,
        persistentId: String,
        privacyFlag: String,
        postTitle: String,
        adUnitPath: String,
        pageType: String,
        descriptionUrl: String,
        disableAds: Boolean
    ) {

        // Both are captured by the response callback; the one-element array serves as a mutable
        // flag shared by the two calls.
        var dealCodes = StringBuilder()
        var completed = arrayOf(false)

        val reqParams = HashMap<String, String>()
        var customParams = HashMap<String, String>()
        // Every "impl=s" gains "ad_rule=1&" in front and every "xml_vast4" becomes "vmap". The
        // appended pairs are percent-encoded (%26 is "&", %3D is "="), so they stay inside
        // whatever parameter value ends vastTag, while sample_ar and description_url are plain
        // parameters; descriptionUrl is appended unencoded.
        val adTag = (vastTag
                .replace("impl=s", "ad_rule=1&impl=s")
                .replace("xml_vast4", "vmap")
                + "%26ged%3D[GED]%26continuous_play%3D[CONTINUOUS_PLAY]%26connection_type%3D[CONNECTION_TYPE]%26d_code%3D[D_CODE]%26per_cid%3D[PERSISTENT_ID]%26page_type%3D[PAGE_TYPE]%26width%3D[WIDTH]%26height%3D[HEIGHT]%26slot%3Dvideo&sample_ar=premidpost&description_url="
                + descriptionUrl)

        // These options are filled here and handed to load at the end of whichever branch runs.
        val playbackOptions = AnvatoPlaybackOptions.getInstance()
        playbackOptions.videoInfo.autoplay = autoplay
        playbackOptions.videoInfo.isMute = startMuted

        val versionName = activity?.packageManager?.getPackageInfo(activity!!.packageName, 0)?.versionName
        // The user agent is "DemoApp/" plus versionName, a space and the http.agent property; a
        // missing versionName leaves "DemoApp/" bare.
        val userAgent = String.format("DemoApp/%s %s", versionName ?: "", System.getProperty("http.agent"))

        // Any failure building the comscore data is printed, and customData is then not set by
        // this call.
        try {
            val customDataJson = JSONObject()
            val comscoreJson = JSONObject()
            comscoreJson.put("c2", "YOUR_COMSCORE_C2_ID")
            comscoreJson.put("c3", "demo-site.example")
            comscoreJson.put("c4", if (isLive) "livestream" else "vod")
            comscoreJson.put("ns_st_pu", "DemoPublisher")
            comscoreJson.put("ns_st_st", "demostation")
            comscoreJson.put("cs_ucfr", "1")
            comscoreJson.put("ns_st_ge", "News")
            comscoreJson.put("ns_st_ep", postTitle)
            customDataJson.put("comscore", comscoreJson)
            playbackOptions.customData = customDataJson
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Live playback starts from the current point and skips deal codes and placeholder filling
        // altogether.
        if (isLive) {
            playbackOptions.videoInfo.startFromEventId = "now"
            setupSDK(adTag, true, disableAds, privacyFlag, userAgent)
            anvSDK?.video?.load(videoId, VideoType.VIDEO_TYPE_MCP, playbackOptions)
        } else {
            // GED is this view's height, " * ", then its width; 608 and 1080 give "608 * 1080",
            // which URL encoding turns into "608+*+1080".
            val ged = getHeight().toString() + " * " + getWidth().toString()
            // Measured sizes are 0 while this view has not been measured yet.
            val playerWidth = getMeasuredWidth().toString()
            val playerHeight = getMeasuredHeight().toString()
            // Keeps only the low 32 bits of the millisecond clock, so the value can be negative.
            val randomNumber = (System.currentTimeMillis()).toInt()
            val bundleId = activity?.packageName ?: ""
            val appName = activity?.packageManager?.getPackageInfo(bundleId, 0)?.applicationInfo?.loadLabel(activity?.packageManager!!)?.toString() ?: ""

            // reqParams values go into the tag as they are; customParams values are URL-encoded by
            // renderClientAdTagUrl.
            reqParams["[RANDOMNUMBER]"] = randomNumber.toString()

            reqParams["[DOMAIN]"] = descriptionUrl
            reqParams["[ADUNITPATH]"] = adUnitPath
            customParams["[CONTINUOUS_PLAY]"] = "off"
            customParams["[ARTICLEID]"] = postId
            customParams["[VIDEOID]"] = videoId
            customParams["[DEVICE_UA]"] = userAgent
            customParams["[APP_NAME]"] = appName
            customParams["[APP_BUNDLE]"] = bundleId
            // getIPAddress returns "" on failure, so the fallback here never applies.
            customParams["[IP_ADDR]"] = getIPAddress() ?: ""
            customParams["[AD_IDFA]"] = advertisingId ?: ""
            customParams["[CATEGORY]"] = category
            customParams["[CONNECTION_TYPE]"] = getConnectionType() ?: ""
            customParams["[GED]"] = ged
            customParams["[PERSISTENT_ID]"] = persistentId
            customParams["[PAGE_TYPE]"] = pageType
            customParams["[WIDTH]"] = playerWidth
            customParams["[HEIGHT]"] = playerHeight

            // Setup and load run only after both deal-code requests have answered. A failed request
            // answers with no codes.
            performNetworkRequest(videoAssetId, persistentId, {
                // Example: responses "123,456" and "" leave dealCodes as "123,456,," after the
                // second answer.
                dealCodes.append(it).append(",")
                // Wait until both deal-code requests have answered before rendering the tag.
                if (!completed[0]) {
                    completed[0] = true
                    return@performNetworkRequest
                } else {
                    // Only the final comma is dropped: "123,456,," becomes "123,456,", and two
                    // failed requests give ",".
                    customParams["[D_CODE]"] = dealCodes.substring(0, dealCodes.length - 1)
                    var finalTag = renderClientAdTagUrl(adTag, reqParams, customParams)

                    // Runs inside the Volley response callback, so setup and load happen on the
                    // main thread after the second answer.
                    setupSDK(finalTag, false, disableAds, privacyFlag, userAgent)
                    anvSDK?.video?.load(videoId, VideoType.VIDEO_TYPE_MCP, playbackOptions)
                }
            })
        }
    }

    /**
     * Runs without network waits: setupSDK, then setDFPParams on the new config, then comscore
     * data, then load. The live branch also sets PAL values, which must follow setupSDK because it
     * replaces the config.
     */
    private fun loadStationVideo(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        siteDomain: String,
        privacyFlag: String,
        station: String,
        ppid: String,
        descriptionUrl: String,
        disableAds: Boolean
    ) {

        val playbackOptions = AnvatoPlaybackOptions.getInstance()
        playbackOptions.videoInfo.autoplay = autoplay
        playbackOptions.videoInfo.isMute = startMuted

        // Measured sizes are 0 while this view has not been measured yet.
        var playerWidth = getMeasuredWidth().toString()
        var playerHeight = getMeasuredHeight().toString()

        var bundleId = activity?.packageName ?: ""
        // With no activity the safe calls stop early and appName is "".
        var appName = activity?.packageManager?.getPackageInfo(bundleId, 0)?.applicationInfo?.loadLabel(activity?.packageManager!!)?.toString() ?: ""

        if (isLive) {
            playbackOptions.videoInfo.startFromEventId = "now"
            // Live station video uses vastTag exactly as given, with no placeholders filled.
            setupSDK(vastTag, true, disableAds, privacyFlag)
            setDFPParams(ppid, appName, bundleId, playerWidth, playerHeight, descriptionUrl)
            AnvatoConfig.getInstance().pal.ppid = ppid
            AnvatoConfig.getInstance().pal.description_url = descriptionUrl
            try {
                val customDataJson = JSONObject()
                val comscoreJson = JSONObject()

                comscoreJson.put("c3", siteDomain)
                comscoreJson.put("c4", "livestream")
                comscoreJson.put("c6", "*null")
                // cs_ucfr carries privacyFlag as given, while the isNewsNation path always sends
                // "1".
                comscoreJson.put("cs_ucfr", privacyFlag)
                comscoreJson.put("ns_st_ge", "News")
                comscoreJson.put("ns_st_pu", "DemoPublisher")
                comscoreJson.put("ns_st_st", station)
                customDataJson.put("comscore", comscoreJson)
                playbackOptions.customData = customDataJson
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            anvSDK?.video?.load(videoId, VideoType.VIDEO_TYPE_MCP, playbackOptions)
        } else {
            val reqParams = HashMap<String, String>()
            val customParams = HashMap<String, String>()
            // Fewer placeholders are filled here than on the isNewsNation path; any others, such
            // as [D_CODE], stay in the tag unchanged.
            val randomNumber = (System.currentTimeMillis()).toInt()

            reqParams["[RANDOMNUMBER]"] = randomNumber.toString()

            customParams["[APP_BUNDLE]"] = bundleId
            customParams["[APP_NAME]"] = appName
            customParams["[ARTICLEID]"] = postId
            customParams["[CATEGORY]"] = category
            // The device user agent comes from getUAString rather than the "DemoApp" string.
            customParams["[DEVICE_UA]"] = getUAString()
            customParams["[AD_IDFA]"] = advertisingId ?: ""
            customParams["[IP_ADDR]"] = getIPAddress() ?: ""

            // Render the finished tag.
            var finalTag = renderClientAdTagUrl(vastTag, reqParams, customParams)

            // setupSDK must come before setDFPParams, because it creates the config that
            // setDFPParams writes into.
            setupSDK(finalTag, false, disableAds, privacyFlag)
            setDFPParams(ppid, appName, bundleId, playerWidth, playerHeight, descriptionUrl)
            try {
                val customDataJson = JSONObject()
                val comscoreJson = JSONObject()
                comscoreJson.put("c3", siteDomain)
                comscoreJson.put("c4", "vod")
                comscoreJson.put("c6", "*null")
                comscoreJson.put("cs_ucfr", privacyFlag)
                comscoreJson.put("ns_st_ge", "News")
                comscoreJson.put("ns_st_pu", "DemoPublisher")
                comscoreJson.put("ns_st_st", station)
                customDataJson.put("comscore", comscoreJson)
                playbackOptions.customData = customDataJson
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            anvSDK?.video?.load(videoId, VideoType.VIDEO_TYPE_MCP, playbackOptions)
        }
    }
    private fun isNewsNation(): Boolean {
        // Elvis binds tighter than ==, so a null activity makes the comparison false.
        return activity?.packageName ?: "" == "com.nexstar.newsnation"
    }
    // Public methods

    fun pauseVideo() {
        // Each command below is forwarded to the current SDK and does nothing while anvSDK is
        // null.
        anvSDK?.video?.pause()
    }

    fun resumeVideo() {
        anvSDK?.video?.resume()
    }

    fun muteVideo() {
        anvSDK?.video?.mute()
    }

    fun unmuteVideo() {
        anvSDK?.video?.unmute()
    }

    fun stopVideo() {
        anvSDK?.video?.stop()
    }

    fun seekVideo(seconds: Int) {
        anvSDK?.video?.seek(seconds)
    }

    fun setVolume(volume: Float) {
        anvSDK?.video?.setVolume(volume)
    }

    /**
     * Does nothing without an SDK. Otherwise it removes the UI from whichever parent holds it,
     * fullscreen or not; playerWrapper is kept, and setupSDK builds a new UI on the next load.
     */
    fun closePlayer() {
        if (anvSDK != null) {
            anvSDK?.close()
            anvSDK = null
            (anvPlayerUI?.parent as? ViewGroup)?.removeView(anvPlayerUI)
            anvPlayerUI = null
        }
    }

    /**
     * Captions are left alone for isNewsNation apps; the change is posted to the UI thread, and
     * activity must not be null here.
     */
    fun turnOnCaptions() {
        if (isNewsNation()) {
            return
        }
        if (anvSDK != null) {
            activity!!.runOnUiThread(Runnable { anvSDK?.ui?.cc?.setClosedCaptionVisibitility(View.VISIBLE) })
        }
    }

    fun turnOffCaptions() {
        if (isNewsNation()) {
            return
        }
        if (anvSDK != null) {
            activity!!.runOnUiThread(Runnable { anvSDK?.ui?.cc?.setClosedCaptionVisibitility(View.INVISIBLE) })
        }
    }

    /**
     * Both scrubber calls are ignored while no SDK exists, so the flag keeps its old value.
     */
    fun scrubberSlidingStart() {
        if (anvSDK != null) {
            scrubberSliding = true
        }
    }

    fun scrubberSlidingComplete() {
        if (anvSDK != null) {
            scrubberSliding = false
        }
    }

    /**
     * Passes isPortrait true, so the first layout is the portrait 16:9 frame, then hides the
     * system bars.
     */
    fun enterFullscreen(reactTag: Int) {
        setupOnFullScreen(reactTag, true)
        toggleSystemUI(true)
    }

    /**
     * The UI block runs later on the UI thread, when React Native executes its queued UI
     * operations. The view behind reactTag must be a ViewGroup, or the cast throws.
     */
    private fun setupOnFullScreen(reactTag: Int, isPortrait: Boolean) {
        reactContext?.getNativeModule(UIManagerModule::class.java)?.let { uiManager ->
            uiManager.addUIBlock { nativeViewHierarchyManager ->
                val existingView = nativeViewHierarchyManager.resolveView(reactTag) as ViewGroup
                // The current parent is saved as the place to return to on exit and is overwritten
                // on every entry.
                playerWrapper = anvPlayerUI?.parent as? ViewGroup
                playerWrapper?.removeView(anvPlayerUI)
                existingView.addView(anvPlayerUI)
                // The target view's measured size at the moment the block runs; isPortrait true
                // selects the portrait layout.
                var vw = existingView.measuredWidth
                var vh = existingView.measuredHeight

                // The portrait relayout in onOrientationChange uses this size, and skips the
                // relayout until fullscreen setup has run.
                initialVideoSize = vw to vh
                var dimensions = layoutPlayer(vw, vh, !isPortrait)
                anvSDK?.ui?.player?.setVideoViewSize(dimensions.first, dimensions.second)
            }
            // The listener is created and enabled right away, possibly before the UI block above
            // has run. It is only enabled on devices that can detect orientation. A listener from
            // an earlier entry is disabled first.
            orientationListener?.disable()
            orientationListener = OrientationListener(this, reactContext!!)
            orientationListener?.let {
                if (it.canDetectOrientation()) it.enable()
            }
        }
    }

    /**
     * Puts the player back, forces portrait and restores the system bars.
     */
    fun exitFullscreen() {
        setupOnExitFullscreen()
        toggleSystemUI(false)
    }

    /**
     * Puts the player back without changing the system bars.
     */
    fun onFullscreenVideoWillPlay() {
        setupOnExitFullscreen()
    }

    /**
     * Same as entering fullscreen, but the caller picks portrait or landscape and the system bars
     * are left alone.
     */
    fun onFullscreenVideoLoaded(reactTag: Int, isPortrait: Boolean) {
        setupOnFullScreen(reactTag, isPortrait)
    }

    /**
     * Order matters: re-parent first, force portrait, then relayout and emit a portrait
     * VIDEO_ROTATED event using the previous orientation, reset lastOrientation, and stop the
     * listener.
     */
    private fun setupOnExitFullscreen() {
        // Before any fullscreen there is no old parent, and the player stays where it is.
        if (playerWrapper != null) (anvPlayerUI?.parent as? ViewGroup)?.removeView(anvPlayerUI)
        playerWrapper?.addView(anvPlayerUI)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        onOrientationChange(lastOrientation, 0)
        lastOrientation = 0
        orientationListener?.disable()
    }

    /**
     * Full screen sets immersive sticky mode with the status and navigation bars hidden; leaving
     * it clears all flags at once.
     */
    private fun toggleSystemUI(isFullscreen: Boolean) {
        activity!!.window.apply {
            val decorView = this.decorView
            if (isFullscreen) {
                decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    // Orientation values are in degrees (0, 90, 270).
    internal fun onOrientationChange(lastOrientation: Int, orientation: Int) {
        // Values other than 0, 90 and 270 are ignored.
        when (orientation) {
            0 -> {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                // Before the first fullscreen UI block has run there is no stored size, and only
                // the orientation and event change.
                initialVideoSize?.let {
                    var dimensions = layoutPlayer(it.first, it.second, false)
                    anvSDK?.ui?.player?.setVideoViewSize(dimensions.first, dimensions.second)
                }

                val orientationObject = JSONObject()
                orientationObject.put("orientation", "portrait")
                onEvent(VIDEO_EVENT, VIDEO_ROTATED, orientationObject.toString())
            }
            90, 270 -> {
                // 90 degrees maps to reverse landscape and 270 to landscape.
                activity?.requestedOrientation = when (orientation) {
                    90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                // Going from one landscape side to the other only flips requestedOrientation; no
                // relayout and no event follow.
                if (lastOrientation == 90 || lastOrientation == 270) return
                // The player UI must be attached to a parent here, or this line throws.
                val parent = anvPlayerUI!!.parent as ViewGroup
                // Example: a 1080 by 2340 parent lays the UI out as 2340 by 1080, and (1080, 2340)
                // is passed to setVideoViewSize.
                var dimensions = layoutPlayer(parent.measuredWidth, parent.measuredHeight, true)
                anvSDK?.ui?.player?.setVideoViewSize(dimensions.first, dimensions.second)

                val orientationObject = JSONObject()
                orientationObject.put(
                    "orientation",
                    when (orientation) {
                        90 -> "landscape-left"
                        else -> "landscape-right"
                    }
                )
                onEvent(VIDEO_EVENT, VIDEO_ROTATED, orientationObject.toString())
            }
        }
    }

    /**
     * Reaches the SDK's views by child index: child 0 of the UI, then children 0, 1 and 2 of that
     * view. A different hierarchy makes a cast throw or getChildAt return null.
     */
    private fun layoutPlayer(parentWidth: Int, parentHeight: Int, isLandscape: Boolean): Pair<Int, Int> {
        // Lays out the SDK's nested player views by hand: landscape fills the parent with width and
        // height swapped, portrait centers a 16:9 frame vertically.
        val playerUI = anvPlayerUI!!
        val exo = playerUI.getChildAt(0) as ViewGroup
        val adOverlay = exo.getChildAt(0)
        val ccContainer = exo.getChildAt(1)
        val controlLayout = exo.getChildAt(2) as ViewGroup
        val tcControl = controlLayout.getChildAt(0)
        val secondRelLayout = (adOverlay as ViewGroup).getChildAt(0)
        val secondRelChild = (secondRelLayout as ViewGroup).getChildAt(0)

        if (isLandscape) {
            // Landscape layout
            playerUI.layout(0, 0, parentHeight, parentWidth)
            // Landscape leaves 30 pixels on each side, and the control view is inset by the same
            // 30 pixels.
            playerUI.setPadding(30, 0, 30, 0)
            exo.layout(0, 0, parentHeight, parentWidth)
            adOverlay.layout(0, 0, parentHeight, parentWidth)
            ccContainer.layout(0, 0, parentHeight, parentWidth)
            controlLayout.layout(0, 0, parentHeight, parentWidth)
            tcControl?.layout(30, 0, parentHeight - 30, parentWidth)
            secondRelLayout.layout(0, 0, parentHeight, parentWidth)
            secondRelChild.layout(0, 0, parentHeight, parentWidth)
            return Pair(parentWidth, parentHeight)
        }
        // Portrait layout
        val portraitHeight = (parentWidth * (9.0 / 16.0)).roundToInt()
        val portraitTop = (parentHeight - portraitHeight) / 2
        playerUI.layout(0, 0, parentWidth, parentHeight)
        playerUI.setPadding(0, 0, 0, 0)
        exo.layout(0, portraitTop, parentWidth, portraitTop + portraitHeight)
        adOverlay.layout(0, 0, parentWidth, portraitHeight)
        ccContainer.layout(0, 0, parentWidth, portraitHeight)
        controlLayout.layout(0, 0, parentWidth, portraitHeight)
        tcControl?.layout(0, 0, parentWidth, portraitHeight)
        secondRelLayout.layout(0, 0, parentWidth, portraitHeight)
        secondRelChild.layout(0, 0, parentWidth, portraitHeight)
        return Pair(parentWidth, portraitHeight)
    }

    /**
     * Builds "<label>/<version> <model> Android/<release> CFNetwork/<http.agent> Darwin/<uname
     * -r>" and returns "" without an activity; getPackageInfo may throw the declared exception.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getUAString(): String {
        var str = ""
        activity?.let {
            val packageName = it.packageName
            val packageInfo = it.packageManager.getPackageInfo(packageName, 0)
            str = "${packageInfo.applicationInfo?.loadLabel(it.packageManager)}/${packageInfo.versionName}"
            str += " ${Build.MODEL} Android/${Build.VERSION.RELEASE}"
            str += " CFNetwork/${System.getProperty("http.agent")} Darwin/${getDarwinVersion()}"
        }
        return str
    }

    /**
     * Returns the active network's type name, or null when there is no activity, no active
     * network, or the network is not connected or connecting; callers put "" in the tag for null.
     */
    private fun getConnectionType(): String? {
        val connectivityManager = activity?.let { it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
        val activeNet = connectivityManager?.activeNetworkInfo
        return if (activeNet != null && activeNet.isConnectedOrConnecting) activeNet.typeName else null
    }

    /**
     * The callback runs once per response, in either order, with no codes for a failed request.
     * Volley delivers responses on the main thread, so the two callbacks never run at once. All
     * calls share one RequestQueue.
     */
    private fun performNetworkRequest(videoAssetId: String, persistentId: String, callback: (String) -> Unit) {
        // The system property welvatro.dealcodes.url points the requests at another deal-code server.
        val dealCodesUrl = System.getProperty("welvatro.dealcodes.url", "https://ciq.dmpxs.com/getdealcodes")
        // Both URLs share the item_id key; the ids are inserted without URL encoding.
        val videoAssetIdUrl = "$dealCodesUrl?item_id=$videoAssetId"
        val persistentIdUrl = "$dealCodesUrl?item_id=$persistentId"

        // Both requests are built first, then queued; their responses can arrive in either order.
        val videoAssetIdRequest = sendNetworkRequest(videoAssetIdUrl, callback)
        val persistentIdRequest = sendNetworkRequest(persistentIdUrl, callback)

        requestQueue.add(videoAssetIdRequest)
        requestQueue.add(persistentIdRequest)
    }

    /**
     * A null body makes a GET. On success every character except digits, dots and commas is
     * removed from the JSON text, so {"codes":["123","456"]} yields "123,456"; digits inside key
     * names survive too. On error the callback gets "".
     */
    private fun sendNetworkRequest(url: String, callback: (String) -> Unit): JsonObjectRequest {
        return JsonObjectRequest(url, null, {
            val regex = Regex(pattern = "[^\\d.,]")
            val cleaned = regex.replace(it.toString(), "")
            callback(cleaned)
        }, {
            VolleyLog.e("Error: ", it.message)
            callback("")
        })
    }

    /**
     * Runs "uname -r", reads its output to the end, and returns it trimmed; any exception gives
     * "". The calling thread blocks until the process output is done.
     */
    fun getDarwinVersion(): String {
        try {
            val process = ProcessBuilder("/system/bin/uname", "-r").start()
            val inputStream = process.inputStream
            val rawVersion = inputStream.readBytes()
            val darwinString = String(rawVersion, Charsets.UTF_8)
            process.destroy()
            return darwinString.trim()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Returns the host address of the first non-loopback address in interface enumeration order,
     * which may be IPv6. No such address, or any exception, gives "".
     */
    private fun getIPAddress(): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (i in interfaces) {
                val addresses = Collections.list(i.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) { return ""}
        return ""
    }

    /**
     * Replaces every occurrence of each key: reqParams values raw, customParams values
     * form-encoded, so "local news" becomes "local+news". HashMap order is unspecified, which
     * matters only if a value contains another key. Placeholders not in either map stay in the
     * tag.
     */
    internal fun renderClientAdTagUrl(tag: String, reqParams: HashMap<String, String>, customParams: HashMap<String, String>) : String {
        var finalTag = tag
        for ((key, value) in reqParams) {
            finalTag = finalTag.replace(key, value)
        }
        for ((key, value) in customParams) {
            try {
                val encodedValue = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
                finalTag = finalTag.replace(key, encodedValue)
            } catch (e: UnsupportedEncodingException) {
                // If encoding fails, that key is skipped and its placeholder stays in the tag.
                e.printStackTrace()
            }
        }

        return finalTag
    }

    // Data / Video events

    override fun onDataEvent(event: DataEvent, s: String?, extra: Bundle): Boolean {

        // Only VIDEO_LOAD_SUCCESS is forwarded; every data event returns false.
        when (event) {
            DataEvent.VIDEO_LOAD_SUCCESS -> {
                try {
                    // Without "videoJson" the bundle's values are null, and org.json's put drops a
                    // key whose value is null. A missing field throws JSONException, and no
                    // LOAD_SUCCESS is sent. Without recommendations, next_video is left out.
                    val dataJSON = extra.getString("videoJson")?.let { JSONObject(it) }
                    val bundleObject = JSONObject()
                    // raw_bundle carries the whole video JSON as one string, so the receiver must
                    // parse it again.
                    bundleObject.put("raw_bundle", dataJSON.toString())
                    bundleObject.put("def_title", dataJSON?.getString("def_title"))
                    bundleObject.put("ts_airdate", dataJSON?.getString("ts_airdate"))
                    // program_name and duration are renamed to program_title and video_duration
                    // for the event.
                    bundleObject.put("program_title", dataJSON?.getString("program_name"))
                    bundleObject.put("video_duration", dataJSON?.getString("duration"))
                    // Only the first recommendation is used; if it lacks mcpid, title or image,
                    // getString throws and the whole LOAD_SUCCESS event is dropped.
                    dataJSON?.optJSONArray("recommendations")?.let { recommendations ->
                        recommendations.optJSONObject(0)?.let { firstRecommendation ->
                            val nextVideoObject = JSONObject()
                            nextVideoObject.put("mcpid", firstRecommendation.getString("mcpid"))
                            nextVideoObject.put("title", firstRecommendation.getString("title"))
                            nextVideoObject.put("image", firstRecommendation.getString("image"))
                            bundleObject.put("next_video", nextVideoObject)
                        }
                    }
                    onEvent(DATA_EVENT, LOAD_SUCCESS, bundleObject.toString())

                } catch (e: JSONException) {
                    AnvtLog.e(TAG, ERROR_JSON)
                }

            }
            else -> {}
        }
        return false
    }

    override fun onVideoEvent(event: VideoEvent, extra: Bundle): Boolean {
        // The raw caption view is looked up again on each video event; it is read only for
        // playhead events.
        val ccRawText: View? = anvPlayerUI?.findViewById(R.id.ccRawText)

        when (event) {
            VideoEvent.VIDEO_PREPARED -> onEvent(VIDEO_EVENT, VIDEO_PREPARED, "")
            // Ad taps and taps on the video view both become VIDEO_TAPPED.
            VideoEvent.IMA_AD_TAPPED, VideoEvent.VIDEOVIEW_TABBED -> onEvent(VIDEO_EVENT, VIDEO_TAPPED, "")
            VideoEvent.VIDEO_STARTED -> onEvent(VIDEO_EVENT, VIDEO_START, "")
            VideoEvent.STREAMINFO_ADPOD_STARTED -> {
                val adObject = JSONObject()
                adObject.put("adType", extra.getString("type",""))
                onEvent(VIDEO_EVENT, VIDEO_AD_POD_START, adObject.toString())
            }
            VideoEvent.STREAMINFO_AD_STARTED -> {
                val adObject = JSONObject()
                adObject.put("adId", extra.getString("adId",""))
                // adIndex and duration are read as doubles, defaulting to 0.0 when absent or
                // stored as another type.
                adObject.put("adIndex", extra.getDouble("adIndex",0.0))
                adObject.put("adTitle", extra.getString("adTitle", ""))
                adObject.put("adDuration", extra.getDouble("duration", 0.0))
                adObject.put("adClickThrough", extra.getString("clickThrough", ""))
                onEvent(VIDEO_EVENT, VIDEO_AD_STARTED, adObject.toString())
            }
            VideoEvent.STREAMINFO_CONTENT_STARTED -> onEvent(VIDEO_EVENT, VIDEO_CONTENT_STARTED, "")
            VideoEvent.VIDEO_PAUSED -> onEvent(VIDEO_EVENT, VIDEO_PAUSED, "")
            VideoEvent.VIDEO_RESUMED -> onEvent(VIDEO_EVENT, VIDEO_RESUMED, "")
            VideoEvent.VIDEO_ENDED -> onEvent(VIDEO_EVENT, VIDEO_ENDED, "")
            VideoEvent.VIDEO_PLAYHEAD -> {
                // Playhead updates during scrubbing are dropped, so the position reported to
                // JavaScript does not jump back while the user drags.
                if (scrubberSliding) return false

                // Text currently shown in the SDK's raw caption view, or "" when that view is
                // absent.
                val captionText = (ccRawText as EnhancedTextView?)?.text?.toString() ?: ""
                val playheadObject = JSONObject()
                // getLong without a default returns 0 for a missing key.
                playheadObject.put("total", extra.getLong("duration"))
                playheadObject.put("elapsed", extra.getLong("ts"))
                playheadObject.put("captionText", captionText)
                onEvent(VIDEO_EVENT, VIDEO_PLAYHEAD, playheadObject.toString())
            }
            VideoEvent.VIDEO_MUTED -> onEvent(VIDEO_EVENT, VIDEO_MUTED, "")
            VideoEvent.VIDEO_UNMUTED -> onEvent(VIDEO_EVENT, VIDEO_UNMUTED, "")
            // Both skip events, IMA and stream-info, are sent under the single IMA_AD_SKIPPED
            // name.
            VideoEvent.IMA_AD_SKIPPED, VideoEvent.STREAMINFO_AD_SKIPPED -> onEvent(VIDEO_EVENT, IMA_AD_SKIPPED, "")
            else -> {}
        }
        return false
    }

    /**
     * Wraps the event in a map of event name and JSON string, then emits it under DATA_EVENT or
     * VIDEO_EVENT.
     */
    private fun onEvent(eventName: String, event: String, extra: String) {
        val params = Arguments.createMap()
        params.putString(EVENT_KEY, event)
        params.putString(BUNDLE_KEY, extra)

        sendEvent(reactContext, eventName, params)
    }

    private fun sendEvent(reactContext: ReactContext?, eventName: String, params: WritableMap) {
        // Without a React context the event is dropped silently.
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit(eventName, params)
        }
    }

    // Re-measure and lay out this view on the next frame after each layout request.

    override fun requestLayout() {
        super.requestLayout()
        // One measure-and-layout pass is posted for each layout request.
        post(measureAndLayout)
    }

    /**
     * Measures at the current width and height exactly, so the size stays the same and only the
     * children are laid out again.
     */
    private val measureAndLayout = Runnable {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops, then closes; anvSDK and anvPlayerUI are null afterward until the next setupSDK.
        stopVideo()
        closePlayer()
    }

    /**
     * Double-checked locking builds a single view from the first context passed; later calls
     * return that same view whatever context they pass, and nothing here clears it.
     */
    companion object {
        @Volatile private var instance: WelvaTro? = null

        fun getInstance(context: ReactContext) : WelvaTro =
            instance ?: synchronized(this) {
                instance ?: WelvaTro(context).also { instance = it }
            }
    }
}

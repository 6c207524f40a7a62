/*
 * These tests cover loads under Robolectric's default package. A VOD load fills in the station ad
 * tag's placeholders and enables IMA, DFP and comscore in AnvatoConfig. A live load passes the tag
 * unchanged and enables PAL, while disabled ads turn IMA and DFP off yet still load. A player
 * without keys logs an error and loads nothing, and the DFP params carry an empty advertising id
 * until its lookup finishes.
 */
package com.welvatro

import android.os.AsyncTask
import com.anvato.androidsdk.integration.AnvatoConfig
import com.anvato.androidsdk.integration.AnvatoConfig.DFPClientParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class StationVideoTest {
    @Test
    fun vodLoadRendersTheAdTagAndLoadsTheVideo() {
        val host = TestHost()
        val player = host.player()
        // startMuted false should show up as isMute false below, and every other argument is a
        // TestHost.loadVideo default.
        player.loadVideo(startMuted = false)

        val config = AnvatoConfig.getInstance()
        val tag = config.dfp.clientParams[DFPClientParam.adTagUrl]!!
        // Every bracketed placeholder must have been replaced.
        assertFalse(tag, tag.contains("["))
        // APP_BUNDLE becomes the package name, which under Robolectric is org.robolectric.default.
        assertTrue(tag, tag.contains("bundle%3Dorg.robolectric.default%26"))
        // ARTICLEID takes post-9 and CATEGORY takes "local news", percent-encoded with the space
        // as +.
        assertTrue(tag, tag.contains("%26article%3Dpost-9%26cat%3Dlocal+news%26ua%3D"))
        assertTrue(config.video.isImaSdkEnabled && config.dfp.enabled && config.comscore.enabled)
        // c2 is expected as this literal text, not as a value from the load.
        assertEquals("YOUR_COMSCORE_C2_ID", config.comscore.params["c2"])

        val dfp = config.dfp.params
        assertEquals("adid", dfp["idtype"])
        assertEquals("ppid-7", dfp["ppid"])
        assertEquals("https://demo-site.example/storm", dfp["description_url"])
        assertEquals("https://pubads.g.doubleclick.net/gampad/live/ads?", dfp["server_url"])
        val params = dfp["params"]!!
        // rdid and is_lat are read back from the same DFP map rather than fixed, because their
        // values come from the device. msid is the package name.
        assertTrue(params, params.contains("&msid=org.robolectric.default&rdid=${dfp["rdid"]}&is_lat=${dfp["is_lat"]}"))
        // No part of params may render as the text null.
        assertFalse(params, params.contains("null"))

        val video = player.anvSDK!!.video
        assertEquals("4567", video.videoId)
        assertTrue(video.options.videoInfo.autoplay)
        assertFalse(video.options.videoInfo.isMute)
        // c4 is vod here and livestream in the live tests.
        assertEquals("vod", video.options.customData.getJSONObject("comscore").getString("c4"))
        assertEquals(listOf("LOAD_SUCCESS"), host.events("DATA_EVENT"))
    }

    @Test
    fun liveLoadPassesTheTagUnrenderedWithPal() {
        val host = TestHost()
        val player = host.player()
        player.loadVideo(isLive = true)

        val config = AnvatoConfig.getInstance()
        // The live tag reaches DFP exactly as given, brackets included.
        assertEquals(STATION_TAG, config.dfp.clientParams[DFPClientParam.adTagUrl])
        assertTrue(config.pal.enabled)
        assertEquals("ppid-7", config.pal.ppid)
        assertEquals("https://demo-site.example/storm", config.pal.description_url)
        val options = player.anvSDK!!.video.options
        // Live playback is asked to start from the event id "now".
        assertEquals("now", options.videoInfo.startFromEventId)
        assertEquals("livestream", options.customData.getJSONObject("comscore").getString("c4"))
    }

    @Test
    fun disabledAdsTurnOffImaAndDfpButStillLoad() {
        val host = TestHost()
        host.player().loadVideo(disableAds = true)

        val config = AnvatoConfig.getInstance()
        assertFalse(config.video.isImaSdkEnabled || config.dfp.enabled)
        // Not even an ad tag is set when ads are disabled.
        assertTrue(config.dfp.clientParams.isEmpty())
        assertEquals(listOf("LOAD_SUCCESS"), host.events("DATA_EVENT"))
    }

    @Test
    fun loadWithoutKeysLogsErrorInitAndLoadsNothing() {
        val host = TestHost()
        // This player comes from getInstance without setAppKey or setSecKey. TestHost has just
        // reset the instance, so the player has no keys.
        val player = WelvaTro.getInstance(host.context)
        player.loadVideo()

        assertTrue(ShadowLog.getLogsForTag("AnvatoPlayer").any { it.msg.startsWith("ERROR: Unable to init") })
        assertNull(player.anvSDK)
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun beforeTheAdvertisingIdArrivesParamsCarryAnEmptyRdid() {
        // The id lookup queues behind this task on AsyncTask's serial executor.
        val lookups = CountDownLatch(1)
        // The latch keeps the serial executor busy until the finally block releases it. Without
        // that release, every later AsyncTask in the process would stay blocked.
        AsyncTask.execute { lookups.await() }
        try {
            TestHost().player().loadVideo()
            val params = AnvatoConfig.getInstance().dfp.params["params"]!!
            // With no id yet, rdid is empty and is_lat is 0.
            assertTrue(params, params.endsWith("&rdid=&is_lat=0"))
        } finally {
            lookups.countDown()
        }
    }
}

/*
 * These tests check how SDK callbacks turn into JavaScript events. Video events go out on the
 * VIDEO_EVENT channel under new event names with reshaped bundles. A successful load's video JSON
 * goes out on DATA_EVENT as LOAD_SUCCESS, carrying selected fields under new keys. The tests call
 * the player's listener methods directly and read back what TestHost's emitter recorded.
 */
package com.welvatro

import android.os.Bundle
import android.widget.TextView
import com.anvato.androidsdk.integration.AnvatoGlobals.DataEvent
import com.anvato.androidsdk.integration.AnvatoGlobals.VideoEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * JUnit builds a new test-class instance for each test, so every test gets a fresh host and an
     * empty event list.
     */
    private val host = TestHost()
    private val player = host.player()

    @Test
    fun sdkVideoEventsReachJavaScriptWithTheirBundles() {
        // The test expects the caption view's current text in the playhead bundle as captionText,
        // so the text is set before that event.
        player.findViewById<TextView>(R.id.ccRawText)!!.text = "Good evening"
        player.onVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, Bundle().apply { putString("type", "preroll") })
        player.onVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, Bundle().apply {
            putString("adId", "ad-3")
            putDouble("adIndex", 1.0)
            putString("adTitle", "Winter tyres")
            putDouble("duration", 15.0)
            putString("clickThrough", "https://ads.example/3")
        })
        player.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, Bundle().apply {
            putLong("duration", 95000)
            putLong("ts", 4000)
        })
        // Each pair of SDK events shares one JavaScript name: both tap events become VIDEO_TAPPED
        // and both skip events become IMA_AD_SKIPPED. That is why the expected list below repeats
        // them.
        for (event in listOf(VideoEvent.IMA_AD_TAPPED, VideoEvent.VIDEOVIEW_TABBED, VideoEvent.IMA_AD_SKIPPED,
                VideoEvent.STREAMINFO_AD_SKIPPED, VideoEvent.VIDEO_STARTED, VideoEvent.STREAMINFO_CONTENT_STARTED)) {
            player.onVideoEvent(event, Bundle())
        }

        assertEquals(listOf("VIDEO_AD_POD_START", "VIDEO_AD_STARTED", "VIDEO_PLAYHEAD", "VIDEO_TAPPED", "VIDEO_TAPPED",
            "IMA_AD_SKIPPED", "IMA_AD_SKIPPED", "VIDEO_START", "VIDEO_CONTENT_STARTED"), host.events("VIDEO_EVENT"))
        // The pod's type key is expected back renamed to adType.
        assertEquals("""{"adType":"preroll"}""", host.lastBundle("VIDEO_AD_POD_START"))
        // Bundles are compared as exact JSON text, so key order and number format are checked too.
        // For example, duration 15.0 must come out as adDuration 15, and clickThrough as
        // adClickThrough.
        assertEquals("""{"adId":"ad-3","adIndex":1,"adTitle":"Winter tyres","adDuration":15,"adClickThrough":"https:\/\/ads.example\/3"}""",
            host.lastBundle("VIDEO_AD_STARTED"))
        // total and elapsed take the bundle's duration and ts unchanged, both in milliseconds:
        // 95000 and 4000.
        assertEquals("""{"total":95000,"elapsed":4000,"captionText":"Good evening"}""", host.lastBundle("VIDEO_PLAYHEAD"))
    }

    @Test
    fun loadSuccessMetadataReachesJavaScriptAndBadMetadataIsLogged() {
        // duration is a string here and is expected back unchanged as video_duration. The first
        // entry of recommendations supplies next_video.
        val metadata = JSONObject("""{"def_title":"Storm","ts_airdate":"2026-12-17","program_name":"Evening News","duration":"95",
            "recommendations":[{"mcpid":"4568","title":"Roads reopen","image":"https://img.example/4568.jpg"}]}""")
        // The metadata travels as a JSON string under videoJson, the same key the SDK's load uses.
        player.onDataEvent(DataEvent.VIDEO_LOAD_SUCCESS, "", Bundle().apply { putString("videoJson", metadata.toString()) })
        val bundle = JSONObject(host.lastBundle("LOAD_SUCCESS"))
        // program_name is expected back as program_title, while def_title and ts_airdate keep
        // their names.
        assertEquals(listOf("Storm", "2026-12-17", "Evening News", "95", "4568", "Roads reopen"), listOf(
            bundle.getString("def_title"), bundle.getString("ts_airdate"), bundle.getString("program_title"),
            bundle.getString("video_duration"), bundle.getJSONObject("next_video").getString("mcpid"),
            bundle.getJSONObject("next_video").getString("title")))

        // An empty recommendations array must leave no next_video key at all.
        metadata.put("recommendations", JSONArray())
        player.onDataEvent(DataEvent.VIDEO_LOAD_SUCCESS, "", Bundle().apply { putString("videoJson", metadata.toString()) })
        assertFalse(JSONObject(host.lastBundle("LOAD_SUCCESS")).has("next_video"))

        // Without def_title the parse fails. DATA_EVENT stays at the two events from the earlier
        // loads, and an error line is logged under the AnvatoPlayer tag instead.
        metadata.remove("def_title")
        player.onDataEvent(DataEvent.VIDEO_LOAD_SUCCESS, "", Bundle().apply { putString("videoJson", metadata.toString()) })
        assertEquals(2, host.events("DATA_EVENT").size)
        assertTrue(ShadowLog.getLogsForTag("AnvatoPlayer").any { it.msg.startsWith("ERROR: Failed to parse") })
    }
}

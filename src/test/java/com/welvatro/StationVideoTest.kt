package com.welvatro

import com.anvato.androidsdk.integration.AnvatoConfig
import com.anvato.androidsdk.integration.AnvatoConfig.DFPClientParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationVideoTest {
    @Test
    fun vodLoadRendersTheAdTagAndLoadsTheVideo() {
        val host = TestHost()
        val player = host.player()
        player.loadVideo(startMuted = false)

        val config = AnvatoConfig.getInstance()
        val tag = config.dfp.clientParams[DFPClientParam.adTagUrl]!!
        assertFalse(tag, tag.contains("["))
        assertTrue(tag, tag.contains("bundle%3Dorg.robolectric.default%26"))
        assertTrue(tag, tag.contains("%26article%3Dpost-9%26cat%3Dlocal+news%26ua%3D"))
        assertTrue(config.video.isImaSdkEnabled && config.dfp.enabled && config.comscore.enabled)
        assertEquals("YOUR_COMSCORE_C2_ID", config.comscore.params["c2"])

        val dfp = config.dfp.params
        assertEquals("adid", dfp["idtype"])
        assertEquals("ppid-7", dfp["ppid"])
        assertEquals("https://demo-site.example/storm", dfp["description_url"])
        assertEquals("https://pubads.g.doubleclick.net/gampad/live/ads?", dfp["server_url"])
        val params = dfp["params"]!!
        assertTrue(params, params.contains("&msid=org.robolectric.default&rdid=${dfp["rdid"]}&is_lat=${dfp["is_lat"]}"))
        assertFalse(params, params.contains("null"))

        val video = player.anvSDK!!.video
        assertEquals("4567", video.videoId)
        assertTrue(video.options.videoInfo.autoplay)
        assertFalse(video.options.videoInfo.isMute)
        assertEquals("vod", video.options.customData.getJSONObject("comscore").getString("c4"))
        assertEquals(listOf("LOAD_SUCCESS"), host.events("DATA_EVENT"))
    }
}

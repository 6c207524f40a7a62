/*
 * These tests run the player under the NEWSNATION package. There, a VOD load first waits for deal
 * codes from a local DealCodeServer, whose address reaches the player through a system property,
 * while a live load goes ahead at once. The tests pump the main looper until the LOAD_SUCCESS data
 * event appears. They then read the ad tag and plugin switches that the load left in AnvatoConfig.
 */
package com.welvatro

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.anvato.androidsdk.integration.AnvatoConfig
import com.anvato.androidsdk.integration.AnvatoConfig.DFPClientParam
import dealcodes.DealCodeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

const val NEWSNATION = "com.nexstar.newsnation"
/**
 * The bracketed placeholders are the parts the player must fill in, and the VOD test checks that
 * none remain.
 */
const val NEWSNATION_TAG = "https://pubads.g.doubleclick.net/gampad/ads?iu=[ADUNITPATH]&impl=s&output=xml_vast4" +
    "&correlator=[RANDOMNUMBER]&cust_params=article%3D[ARTICLEID]%26vid%3D[VIDEOID]"

/**
 * getPackageName reports NEWSNATION, so code that reads the package from this activity's context
 * takes that branch.
 */
class NewsNationActivity : Activity() {
    override fun getPackageName() = NEWSNATION
}

/**
 * The package manager must also know the package: the VOD test expects versionName 5.1 in the user
 * agent.
 */
fun newsNationHost(): TestHost {
    val host = TestHost(NewsNationActivity::class.java)
    shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply {
        packageName = NEWSNATION
        versionName = "5.1"
        applicationInfo = ApplicationInfo().apply { packageName = NEWSNATION }
    })
    return host
}

@RunWith(RobolectricTestRunner::class)
class NewsNationTest {
    /**
     * asset-1 answers with codes 12 and 34, and persist-1 answers with 56. loadVideo passes both
     * ids by default, so a VOD load asks about both.
     */
    private val server = DealCodeServer(mapOf("asset-1" to listOf("12", "34"), "persist-1" to listOf("56")))

    @Before
    fun pointAtTheServer() {
        // The property is set before each test and cleared after, and the server is closed, so no
        // later test talks to a dead server.
        System.setProperty("welvatro.dealcodes.url", server.url())
    }

    @After
    fun stopTheServer() {
        System.clearProperty("welvatro.dealcodes.url")
        server.close()
    }

    /**
     * Callbacks posted to the main looper run only when the test idles it. So this loop idles
     * every 20 ms until done() holds or 10 seconds pass, and then returns even if done() is still
     * false.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun vodLoadsOnceAfterBothDealCodeAnswers() {
        val host = newsNationHost()
        val player = host.player()
        player.loadVideo(vastTag = NEWSNATION_TAG)
        // The deal codes are still pending here, so no SDK has been created yet.
        assertNull(player.anvSDK)
        idleUntil { host.events("DATA_EVENT").isNotEmpty() }
        // The extra 200 ms and idle let a late second answer run too. A load triggered twice would
        // then show up as two LOAD_SUCCESS events.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        val config = AnvatoConfig.getInstance()
        val tag = config.dfp.clientParams[DFPClientParam.adTagUrl]!!
        // The codes are joined in whichever order the answers arrive, so both orders are accepted:
        // asset-1's 12 and 34 with persist-1's 56, comma-joined and percent-encoded. The tag
        // doubles as the failure message.
        assertTrue(tag, tag.contains("%26d_code%3D12%2C34%2C56%26per_cid") || tag.contains("%26d_code%3D56%2C12%2C34%26per_cid"))
        // The article and video ids are filled in, with vid taking 4567, and further cust_params
        // follow vid.
        assertTrue(tag, tag.contains("%26vid%3D4567%26ged%3D0+*+0%26continuous_play%3Doff%26connection_type%3D"))
        // The tag is rewritten: iu takes the load's /1234/demo, ad_rule=1 is added, and output
        // becomes vmap instead of xml_vast4.
        assertTrue(tag, tag.startsWith("https://pubads.g.doubleclick.net/gampad/ads?iu=/1234/demo&ad_rule=1&impl=s&output=vmap"))
        assertTrue(tag, tag.endsWith("slot%3Dvideo&sample_ar=premidpost&description_url=https://demo-site.example/storm"))
        assertFalse(tag, tag.contains("["))
        // DemoApp/5.1 carries the versionName that newsNationHost installed.
        assertTrue(config.dfp.clientParams[DFPClientParam.userAgent]!!.startsWith("DemoApp/5.1 "))
        assertTrue(config.comscore.enabled)
        assertEquals(listOf("LOAD_SUCCESS"), host.events("DATA_EVENT"))
    }

    /**
     * A live load on this package skips the deal-code wait, so the SDK exists right after
     * loadVideo without any idling.
     */
    @Test
    fun liveLoadsAtOnceUnmutedWithoutDealCodesOrPal() {
        val host = newsNationHost()
        val player = host.player()
        player.loadVideo(isLive = true, startMuted = false, vastTag = NEWSNATION_TAG, privacyFlag = "")

        val options = player.anvSDK!!.video.options
        assertTrue(options.videoInfo.autoplay)
        assertEquals("now", options.videoInfo.startFromEventId)
        assertFalse(options.videoInfo.isMute)
        assertEquals("livestream", options.customData.getJSONObject("comscore").getString("c4"))
        val config = AnvatoConfig.getInstance()
        // Even when live, the tag is rewritten to the vmap form here. The station live test, by
        // contrast, expects the tag to pass unchanged.
        assertTrue(config.dfp.clientParams[DFPClientParam.adTagUrl]!!.contains("ad_rule=1&impl=s&output=vmap"))
        assertFalse(config.pal.enabled || config.comscore.enabled)
        assertEquals(listOf("LOAD_SUCCESS"), host.events("DATA_EVENT"))
    }

    @Test
    fun aFailedDealCodeRequestIsLoggedAndTheVideoLoadsWithTheOtherCodes() {
        val host = newsNationHost()
        val player = host.player()
        player.loadVideo(vastTag = NEWSNATION_TAG, persistentId = "")
        idleUntil { host.events("DATA_EVENT").isNotEmpty() }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ShadowLog.getLogsForTag("Volley").isNotEmpty())
        assertTrue(AnvatoConfig.getInstance().dfp.clientParams[DFPClientParam.adTagUrl]!!.contains("12%2C34"))
        assertEquals(listOf("LOAD_SUCCESS"), host.events("DATA_EVENT"))
    }
}

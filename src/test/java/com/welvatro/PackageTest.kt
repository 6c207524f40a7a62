/*
 * These tests mount the player as React Native would, through WelvaTroPackage and its manager.
 * They check the mounted view itself, and the path from receiveCommand into the SDK and back out
 * as JavaScript events.
 */
package com.welvatro

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.anvato.androidsdk.integration.AnvatoConfig
import com.anvato.androidsdk.player.AnvatoPlayerUI
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageTest {
    @Test
    fun thePackageMountsOneBlackPlayerWhoseKeysReachTheSdk() {
        val host = TestHost()
        val (manager, view) = host.mount()

        // Asking the manager for a view again returns the same player, not a second one.
        assertSame(view, manager.createView(ThemedReactContext(host.context, host.activity)))
        view as WelvaTro
        assertEquals(Color.BLACK, (view.background as ColorDrawable).color)
        assertTrue(view.getChildAt(0) is AnvatoPlayerUI)
        // The prop keys are checked in AnvatoConfig only after a load, because the config is read
        // back once loading has run.
        view.loadVideo()
        assertEquals("app-key", AnvatoConfig.getInstance().appKey)
        assertEquals("sec-key", AnvatoConfig.getInstance().secKey)
    }

    @Test
    fun controlCommandsReachTheSdkAndItsEventsReachJavaScript() {
        val host = TestHost()
        val (manager, view) = host.mount()
        manager.receiveCommand(view, "load", stationLoadArgs())
        for (command in listOf("pauseVideo", "resumeVideo", "muteVideo", "unmuteVideo", "stopVideo")) {
            manager.receiveCommand(view, command, JavaOnlyArray.of())
        }
        manager.receiveCommand(view, "seekVideo", JavaOnlyArray.of(30))
        manager.receiveCommand(view, "setVolume", JavaOnlyArray.of(0.5))

        // Each command yields one event: stopVideo gives VIDEO_ENDED and seekVideo gives
        // VIDEO_PLAYHEAD. setVolume adds none.
        assertEquals(listOf("VIDEO_PREPARED", "VIDEO_PAUSED", "VIDEO_RESUMED", "VIDEO_MUTED", "VIDEO_UNMUTED",
            "VIDEO_ENDED", "VIDEO_PLAYHEAD"), host.events("VIDEO_EVENT"))
        // seekVideo(30) gives elapsed 30 × 1000 = 30000 ms. total 95000 is the loaded video's 95 s
        // in milliseconds, and captionText is empty because no caption was set.
        assertEquals("""{"total":95000,"elapsed":30000,"captionText":""}""", host.lastBundle("VIDEO_PLAYHEAD"))
        // JavaScript sends 0.5 as a double, and the manager hands the SDK 0.5f.
        assertEquals(0.5f, (view as WelvaTro).anvSDK!!.video.volume)
    }
}

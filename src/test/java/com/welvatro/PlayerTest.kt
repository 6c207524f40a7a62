/*
 * These tests drive the player's lifecycle and view handling inside a real activity. They cover
 * closing and detaching, caption visibility, scrubber drags that hold back playhead events, moving
 * the SDK's player UI into a fullscreen target view and back, and rotation while in fullscreen.
 * Every test starts with the player as the activity's content and one video loaded, so anvSDK is
 * set from the first line.
 */
package com.welvatro

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.uimanager.UIManagerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val host = TestHost()
    private val player = host.player().also {
        // Attaching the player here is what lets the later removeView count as a detach.
        host.activity.setContentView(it)
        it.loadVideo()
    }

    /**
     * This returns the bundle text of each VIDEO_ROTATED event, in the order emitted.
     */
    private fun rotations() = host.events.filter { it.second.getString("event") == "VIDEO_ROTATED" }.map { it.second.getString("bundle") }

    /**
     * The target is registered in React Native's view registry under tag 7, which is the tag
     * enterFullscreen(7) looks up. Idling then runs anything queued on the main looper before the
     * test inspects views.
     */
    private fun enterFullscreen(): FrameLayout {
        val target = FrameLayout(host.activity)
        // The target is measured at 1080 by 1920, the sizes the fullscreen layout is checked
        // against below.
        target.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        host.context.getNativeModule(UIManagerModule::class.java).viewHierarchyManager.registerView(7, target)
        player.enterFullscreen(7)
        shadowOf(Looper.getMainLooper()).idle()
        return target
    }

    @Test
    fun closingOrDetachingClosesTheSdkAndTheNextLoadBuildsAFreshPlayerView() {
        val first = player.anvSDK!!
        player.closePlayer()
        assertTrue(first.closed)
        player.loadVideo()
        val second = player.anvSDK!!
        // Each load after a close builds a new player UI rather than reusing the old one.
        assertNotSame(first.video.playerUI, second.video.playerUI)

        (player.parent as ViewGroup).removeView(player)
        // Removing the player from its parent just above closes the SDK just as closePlayer does.
        assertTrue(second.closed)
        player.loadVideo()
        assertNotSame(second.video.playerUI, player.anvSDK!!.video.playerUI)
    }

    @Test
    fun captionsTurnOffAndOnExceptForNewsNation() {
        val caption = player.anvSDK!!.ui.cc.captionView
        player.turnOffCaptions()
        assertEquals(View.INVISIBLE, caption.visibility)
        player.turnOnCaptions()
        assertEquals(View.VISIBLE, caption.visibility)

        // Under the NEWSNATION package, turnOffCaptions is expected to leave the captions visible.
        val newsNation = newsNationHost().player()
        newsNation.loadVideo(isLive = true)
        newsNation.turnOffCaptions()
        assertEquals(View.VISIBLE, newsNation.anvSDK!!.ui.cc.captionView.visibility)
    }

    @Test
    fun aScrubberDragDropsPlayheadsUntilItCompletesOrANewLoad() {
        // During a drag, seek playheads are dropped, so the seek at 10 emits nothing. After the
        // drag completes, the seek at 20 emits one. A new drag is then cut short by a load, so the
        // seek at 30 emits another, for two in all.
        player.scrubberSlidingStart()
        player.seekVideo(10)
        assertEquals(0, host.events("VIDEO_EVENT").count { it == "VIDEO_PLAYHEAD" })
        player.scrubberSlidingComplete()
        player.seekVideo(20)
        player.scrubberSlidingStart()
        player.loadVideo()
        player.seekVideo(30)
        assertEquals(2, host.events("VIDEO_EVENT").count { it == "VIDEO_PLAYHEAD" })
    }

    @Test
    fun fullscreenMovesThePlayerIntoTheTaggedViewAndExitMovesItBack() {
        val sdk = player.anvSDK!!
        val ui = sdk.video.playerUI
        // Before fullscreen, the SDK's UI still sits inside the player.
        player.onFullscreenVideoWillPlay()
        assertSame(player, ui.parent)
        val target = enterFullscreen()
        assertSame(target, ui.parent)
        val frame = ui.getChildAt(0)
        // A 16:9 frame fitted to the target's width is 1080 × 9 / 16 = 607.5, rounded to 608 px
        // high. It is centred vertically at (1920 − 608) / 2 = 656.
        assertEquals(listOf(656, 1080, 608), listOf(frame.top, frame.width, frame.height))
        // The SDK is told the same 1080 by 608 video size.
        assertEquals(1080 to 608, sdk.ui.player.videoWidth to sdk.ui.player.videoHeight)
        val decor = host.activity.window.decorView
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)

        player.exitFullscreen()
        assertSame(player, ui.parent)
        // Exiting locks the activity to portrait. Over the enter and exit, two VIDEO_ROTATED
        // events, both portrait, are expected.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        assertEquals(listOf("""{"orientation":"portrait"}""", """{"orientation":"portrait"}"""), rotations())
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.systemUiVisibility)
    }

    @Test
    fun rotatingInFullscreenRelaysTheOrientationToJavaScript() {
        // The accelerometer lets an orientation listener register. The end of the test checks that
        // exiting leaves no sensor listeners behind.
        val sensors = shadowOf(host.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        enterFullscreen()
        player.onFullscreenVideoLoaded(7, true)
        // This listener is fed degrees by hand, as the sensor would feed them. It reads and writes
        // the player's lastOrientation, so it shares state with the player's own handling.
        val listener = OrientationListener(player, host.context)
        val requested = mutableListOf<Int>()
        // The readings map as 95 → 90, 265 → 270, 180 ignored, 10 → 0 and 275 → 270. The expected
        // requests are therefore reverse landscape, landscape, landscape unchanged, portrait, then
        // landscape.
        for (degrees in listOf(95, 265, 180, 10, 275)) {
            listener.onOrientationChanged(degrees)
            requested.add(host.activity.requestedOrientation)
        }
        assertEquals(listOf(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), requested)
        // Only three VIDEO_ROTATED events are expected for these five readings.
        assertEquals(listOf("landscape-left", "portrait", "landscape-right").map { """{"orientation":"$it"}""" }, rotations())
        // After the rotations, the SDK's video size is expected at the target's full 1080 by 1920.
        assertEquals(1080 to 1920, player.anvSDK!!.ui.player.let { it.videoWidth to it.videoHeight })

        player.exitFullscreen()
        assertTrue(sensors.listeners.isEmpty())
    }
}

/*
 * React Native finds this manager by the name "WelvaTro" and asks it for the view. It also passes
 * each prop and command to that view. Every createViewInstance call goes through
 * WelvaTro.getInstance, and the appKey and secKey props go straight to the view's setters.
 * receiveCommand matches the command name against a fixed set of strings and calls one player
 * method for it, reading any arguments from the array by position. A command name that matches no
 * branch does nothing.
 */
package com.welvatro

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** The view manager that React Native calls: it hands out the player and sends each command to it. */
class WelvaTroManager : SimpleViewManager<WelvaTro>() {
    /**
     * TestHost.mount selects the manager from the package's list by this name, so the two must
     * agree.
     */
    override fun getName() = "WelvaTro"

    /**
     * PackageTest expects a second createView to return the very same view, which follows from
     * taking it from getInstance.
     */
    override fun createViewInstance(reactContext: ThemedReactContext) = WelvaTro.getInstance(reactContext)

    @ReactProp(name = "appKey")
    fun setAppKey(view: WelvaTro, appKey: String) = view.setAppKey(appKey)

    @ReactProp(name = "secKey")
    fun setSecKey(view: WelvaTro, secKey: String) = view.setSecKey(secKey)

    /**
     * Commands arrive by string name, and args holds their parameters in the order JavaScript sent
     * them.
     */
    override fun receiveCommand(view: WelvaTro, commandId: String, args: ReadableArray?) {
        // args is force-unwrapped only in the branches that read it. A null array therefore throws
        // there but is harmless for the commands that take no arguments.
        when (commandId) {
            "load" -> with(args!!) {
                // Positions 1, 2, 3 and 17 are read as booleans and 0 and 4 to 16 as strings. The
                // JavaScript array must keep exactly this order, or every later value shifts into
                // the wrong parameter.
                view.load(getString(0), getBoolean(1), getBoolean(2), getBoolean(3), getString(4), getString(5),
                    getString(6), getString(7), getString(8), getString(9), getString(10), getString(11),
                    getString(12), getString(13), getString(14), getString(15), getString(16), getBoolean(17))
            }
            "pauseVideo" -> view.pauseVideo()
            "resumeVideo" -> view.resumeVideo()
            "muteVideo" -> view.muteVideo()
            "unmuteVideo" -> view.unmuteVideo()
            "stopVideo" -> view.stopVideo()
            "seekVideo" -> view.seekVideo(args!!.getInt(0))
            "setVolume" -> view.setVolume(args!!.getDouble(0).toFloat())
            "closePlayer" -> view.closePlayer()
            "turnOnCaptions" -> view.turnOnCaptions()
            "turnOffCaptions" -> view.turnOffCaptions()
            "scrubberSlidingStart" -> view.scrubberSlidingStart()
            "scrubberSlidingComplete" -> view.scrubberSlidingComplete()
            "enterFullscreen" -> view.enterFullscreen(args!!.getInt(0))
            "exitFullscreen" -> view.exitFullscreen()
            "onFullscreenVideoWillPlay" -> view.onFullscreenVideoWillPlay()
            "onFullscreenVideoLoaded" -> view.onFullscreenVideoLoaded(args!!.getInt(0), args.getBoolean(1))
        }
    }
}

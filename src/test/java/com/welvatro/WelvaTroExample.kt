package com.welvatro

import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * React Native's part and no more: mounts the player in an activity, loads a station video from the
 * SDK stand-in's catalog, drives it and prints each event that reaches JavaScript.
 * Run with: mvn -q test -Dtest=WelvaTroExample
 */
@RunWith(RobolectricTestRunner::class)
class WelvaTroExample {
    @Test
    fun run() {
        val host = TestHost()
        val (manager, view) = host.mount()
        host.activity.setContentView(view)
        manager.receiveCommand(view, "load", stationLoadArgs())
        for (command in listOf("pauseVideo", "resumeVideo", "muteVideo", "unmuteVideo")) {
            manager.receiveCommand(view, command, JavaOnlyArray.of())
        }
        manager.receiveCommand(view, "seekVideo", JavaOnlyArray.of(42))
        manager.receiveCommand(view, "closePlayer", JavaOnlyArray.of())
        host.events.forEach { (channel, data) -> println("$channel $data") }
    }
}

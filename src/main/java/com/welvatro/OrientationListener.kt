package com.welvatro

import android.content.Context
import android.view.OrientationEventListener

/**
 * Turns the device's degrees into 0, 90 or 270 and hands each change to the player. Near 180 and
 * unknown readings are ignored, as the player handles only those three.
 */
class OrientationListener(private val player: WelvaTro, context: Context) : OrientationEventListener(context) {
    override fun onOrientationChanged(degrees: Int) {
        val orientation = when (degrees) {
            in 45 until 135 -> 90
            in 225 until 315 -> 270
            in 0 until 45, in 315 until 360 -> 0
            else -> return
        }
        if (orientation != player.lastOrientation) {
            player.onOrientationChange(player.lastOrientation, orientation)
            player.lastOrientation = orientation
        }
    }
}

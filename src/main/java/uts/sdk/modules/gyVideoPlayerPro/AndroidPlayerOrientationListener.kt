/*
 * Passes each raw orientation reading, in degrees, to the shared handler for its player id.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.content.Context
import android.view.OrientationEventListener

class AndroidPlayerOrientationListener(context: Context, playerId: String) : OrientationEventListener(context) {
	private val playerId = normalizePlayerId(playerId)

	override fun onOrientationChanged(orientation: Int) {
		// The ORIENTATION_UNKNOWN value (-1) is passed on unchanged.
		handleAndroidPhysicalOrientationChanged(playerId, orientation.toFloat())
	}
}

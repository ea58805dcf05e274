/*
 * On tap, applies the rate fixed at construction and then closes the rate panel; nothing happens
 * without a session.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.view.View

class AndroidRateClickListener(playerId: String, rate: Number) : View.OnClickListener {
	private val playerId = normalizePlayerId(playerId)

	private val rate = normalizePlaybackRate(rate)

	override fun onClick(view: View) {
		val session = playerSessionMap.get(playerId)
		if (session == null) {
			return
		}
		setAndroidPlaybackRate(playerId, rate, "overlay-rate")
		closeAndroidRatePanel(session)
	}
}

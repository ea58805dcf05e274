/*
 * Routes a tap on an overlay control to player actions, chosen by the action string fixed at
 * construction. Each click looks up the session by player id and does nothing without one. Only
 * the first matching branch runs, and unknown actions do nothing.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.view.View

class AndroidControlClickListener(playerId: String, action: String) : View.OnClickListener {
	private val playerId = normalizePlayerId(playerId)

	private val action = action

	override fun onClick(view: View) {
		val session = playerSessionMap.get(playerId)
		if (session != null) {
			// The state is read before the call, so "playing" pauses and any other state plays.
			if (action == "toggle-play") {
				showAndroidControls(session)
				if (readPlayerState(session) == "playing") {
					pauseAndroidPlayer(playerId, true, "overlay-pause")
				} else {
					playAndroidPlayer(playerId, "overlay-play")
				}
				showAndroidCenterFeedback(session)
				updateAndroidControlOverlay(session)
				return
			}
			if (action == "play") {
				showAndroidControls(session)
				playAndroidPlayer(playerId, "overlay-center-play")
				showAndroidCenterFeedback(session)
				updateAndroidControlOverlay(session)
				return
			}
			if (action == "rate") {
				openAndroidRatePanel(session)
				return
			}
			if (action == "close-rate") {
				closeAndroidRatePanel(session)
				return
			}
			// Back only exits fullscreen; it neither shows controls nor refreshes the overlay
			// here.
			if (action == "back") {
				exitAndroidFullScreen(playerId)
				return
			}
			if (action == "more") {
				showAndroidControls(session)
				emitAndroidControlEvent(session, "more")
				return
			}
			if (action == "fullscreen") {
				showAndroidControls(session)
				if (session.isFullscreen) {
					exitAndroidFullScreen(playerId)
				} else {
					// Entering fullscreen while it is disabled only refreshes the overlay, so
					// requestAndroidFullScreen is skipped.
					if (session.fullscreenDisabled) {
						updateAndroidControlOverlay(session)
						return
					}
					requestAndroidFullScreen(playerId)
				}
				updateAndroidControlOverlay(session)
			}
		}
	}
}

/*
 * Turns touches on the overlay into either a horizontal swipe seek or a tap. Down records the
 * start point and playback time in the session. Move hands coordinates and view width to
 * updateAndroidSwipeSeek. Up either finishes the swipe or handles a tap, and cancel finishes the
 * swipe with false.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.view.MotionEvent
import android.view.View

class AndroidOverlayTouchListener(playerId: String) : View.OnTouchListener {
	private val playerId = normalizePlayerId(playerId)

	override fun onTouch(view: View, event: MotionEvent): Boolean {
		val session = playerSessionMap.get(playerId)
		// Returning false leaves the touch unconsumed when the player has no session.
		if (session == null) {
			return false
		}
		if (event.action == MotionEvent.ACTION_DOWN) {
			session.touchDownX = event.x.toDouble()
			session.touchDownY = event.y.toDouble()
			session.swipeStartTime = readCurrentSeconds(session.player)
			session.swipeSeekTime = session.swipeStartTime
			// Both flags are reset here so a stale state from an earlier gesture cannot pick the
			// up branch.
			session.swiping = false
			session.progressDragging = false
			clearAndroidAutoHideTimer(session)
			return true
		}
		if (event.action == MotionEvent.ACTION_MOVE) {
			updateAndroidSwipeSeek(session, event.x.toDouble(), event.y.toDouble(), view.width.toDouble())
			return true
		}
		if (event.action == MotionEvent.ACTION_UP) {
			if (session.swiping) {
				finishAndroidSwipeSeek(session, true)
				return true
			}
			handleAndroidOverlayTap(session, event.x.toDouble(), event.y.toDouble())
			return true
		}
		if (event.action == MotionEvent.ACTION_CANCEL) {
			if (session.swiping) {
				finishAndroidSwipeSeek(session, false)
			}
		}
		// Any other action is still consumed.
		return true
	}
}

/*
 * Lets a seek bar drag start only from the thumb. dragAllowed is set on down and holds for the
 * rest of the gesture. Returning false passes an event to the SeekBar, and returning true consumes
 * it.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar

class AndroidProgressTouchGateListener(playerId: String) : View.OnTouchListener {
	private val playerId = normalizePlayerId(playerId)
	private var dragAllowed: Boolean = false

	// Only touches that start on the thumb reach the SeekBar; others are consumed.
	override fun onTouch(view: View, event: MotionEvent): Boolean {
		val session = playerSessionMap.get(playerId)
		if (session == null) {
			// Without a session, or when attached to a view that is not a SeekBar, every event is
			// consumed.
			return true
		}
		if (view !is SeekBar) {
			return true
		}
		if (event.action == MotionEvent.ACTION_DOWN) {
			dragAllowed = isAndroidSeekBarThumbTouch(view, session, event.x.toDouble())
			if (!dragAllowed) {
				session.progressDragging = false
				return true
			}
			return false
		}
		if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
			val consume = !dragAllowed
			// The flag is reset so the next gesture decides afresh on its down event.
			dragAllowed = false
			return consume
		}
		return !dragAllowed
	}
}

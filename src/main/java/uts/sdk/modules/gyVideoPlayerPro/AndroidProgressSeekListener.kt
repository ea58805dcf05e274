/*
 * Maps seek bar drags to a preview time and then a final seek. Start tracking enters drag mode at
 * the current time. Each user move updates dragCurrentTime from the position. Stop seeks to the
 * final position, leaves drag mode and resets auto-hide. Every callback ignores sessions whose
 * progress gesture is disabled.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.widget.SeekBar

import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.times

class AndroidProgressSeekListener(playerId: String) : SeekBar.OnSeekBarChangeListener {
	private val playerId = normalizePlayerId(playerId)

	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		// Progress set from code is ignored, so it never starts a drag.
		if (!fromUser) {
			return
		}
		val session = playerSessionMap.get(playerId)
		if (session == null) {
			return
		}
		if (!session.enableProgressGesture) {
			return
		}
		val duration = readDurationSeconds(session.player)
		// Without a positive duration no time can be derived from the position.
		if (duration <= 0) {
			return
		}
		// For example, a duration of 120 s and progress 250 give a preview time of 30 s.
		session.progressDragging = true
		session.swiping = false
		session.controlsVisible = true
		session.ratePanelVisible = false
		clearAndroidAutoHideTimer(session)
		// SeekBar progress is on a 0..1000 scale
		session.dragCurrentTime = duration * progress.toDouble() / 1000.0
		updateAndroidControlOverlay(session)
	}

	override fun onStartTrackingTouch(seekBar: SeekBar) {
		val session = playerSessionMap.get(playerId)
		if (session == null) {
			return
		}
		if (!session.enableProgressGesture) {
			return
		}
		session.progressDragging = true
		session.swiping = false
		session.controlsVisible = true
		session.ratePanelVisible = false
		clearAndroidAutoHideTimer(session)
		session.dragCurrentTime = readCurrentSeconds(session.player)
		updateAndroidControlOverlay(session)
	}

	override fun onStopTrackingTouch(seekBar: SeekBar) {
		val session = playerSessionMap.get(playerId)
		if (session == null) {
			return
		}
		if (!session.enableProgressGesture) {
			return
		}
		val duration = readDurationSeconds(session.player)
		// Drag mode is still cleared so the overlay leaves its drag display, but no seek happens.
		if (duration <= 0) {
			session.progressDragging = false
			updateAndroidControlOverlay(session)
			return
		}
		// The same scale applies here: progress 500 of a 60 s duration seeks to 30 s.
		val targetTime = duration * seekBar.progress.toDouble() / 1000.0
		session.progressDragging = false
		session.dragCurrentTime = targetTime
		seekAndroidPlayer(playerId, targetTime)
		updateAndroidControlOverlay(session)
		resetAndroidAutoHideIfNeeded(session)
	}
}

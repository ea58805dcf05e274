package uts.sdk.modules.gyVideoPlayerPro

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.times
import io.dcloud.uts.toString

fun readDurationSeconds(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	val duration = player!!.getDuration()
	// ExoPlayer reports an unknown duration as a negative value, which maps to 0 here; otherwise
	// milliseconds become seconds, so 90500 becomes 90.5.
	if (duration <= 0) {
		return 0
	}
	return duration / 1000.0
}

fun readCurrentSeconds(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	val current = player!!.getCurrentPosition()
	if (current <= 0) {
		return 0
	}
	return current / 1000.0
}

fun readBufferedEndSeconds(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	val buffered = player!!.getBufferedPosition()
	if (buffered <= 0) {
		return 0
	}
	val bufferedSeconds = buffered / 1000.0
	// A duration of 0 means unknown, and then no clamp is applied.
	val duration = readDurationSeconds(player)
	// The buffered end never goes past the known duration.
	if (duration > 0 && bufferedSeconds > duration) {
		return duration
	}
	return bufferedSeconds
}

fun readVideoWidth(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	// Before the video size is known this returns 0.
	return player!!.getVideoSize().width.toFloat()
}

fun readVideoHeight(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	return player!!.getVideoSize().height.toFloat()
}

fun readPlayerState(session: AndroidPlayerSession): String {
	val player = session.player
	if (player == null) {
		return "idle"
	}
	val playbackState = player.getPlaybackState()
	if (playbackState == Player.STATE_ENDED) {
		return "ended"
	}
	if (playbackState == Player.STATE_BUFFERING) {
		return "waiting"
	}
	if (playbackState == Player.STATE_READY) {
		if (player.isPlaying()) {
			return "playing"
		}
		// A READY player that is not playing is paused only if the session says so; otherwise it
		// is loaded and waiting to start.
		if (session.state == "paused") {
			return "paused"
		}
		return "ready"
	}
	// Idle and any other playback state fall back to the state tracked by the session.
	return session.state
}

fun logAndroidSeekBufferingStart(session: AndroidPlayerSession, reason: String): Unit {
	// Logs only while a seek is in progress, that is, while a start time is recorded.
	if (session.seekStartedAtMs <= 0) {
		return
	}
	val player = session.player
	console.log("[GY-Android][UTS] seek buffering start id=${session.playerId}" +
		" trace=${session.seekTraceId.toString(10)}" +
		" reason=${reason}" +
		" target=${session.seekTargetSeconds.toString(10)}" +
		" current=${readCurrentSeconds(player).toString(10)}" +
		" bufferedEnd=${readBufferedEndSeconds(player).toString(10)}" +
		" playbackState=${describeAndroidPlaybackState(player)}" +
		" playWhenReady=${player != null && player.getPlayWhenReady()}" +
		" rate=${session.playbackRate.toString(10)}")
}

fun logAndroidSeekReadyIfNeeded(session: AndroidPlayerSession, stage: String): Unit {
	if (session.seekStartedAtMs <= 0) {
		return
	}
	val player = session.player
	val now = readAndroidNowMs()
	// Without a recorded waiting start this reports 0. The max keeps it from going negative if the
	// clock steps back.
	val waitingMs: Number = if (session.waitingStartedAtMs > 0) io.dcloud.uts.Math.max(0, now - session.waitingStartedAtMs) else 0
	console.log("[GY-Android][UTS] seek buffering end id=${session.playerId}" +
		" trace=${session.seekTraceId.toString(10)}" +
		" stage=${stage}" +
		" target=${session.seekTargetSeconds.toString(10)}" +
		" current=${readCurrentSeconds(player).toString(10)}" +
		" bufferedEnd=${readBufferedEndSeconds(player).toString(10)}" +
		" elapsedMs=${io.dcloud.uts.Math.max(0, now - session.seekStartedAtMs).toString(10)}" +
		" waitingMs=${waitingMs.toString(10)}" +
		" playbackState=${describeAndroidPlaybackState(player)}" +
		" playWhenReady=${player != null && player.getPlayWhenReady()}" +
		" rate=${session.playbackRate.toString(10)}")
	// Clearing the start time makes the end log fire only once per seek, and it also silences
	// later buffering-start logs.
	session.seekStartedAtMs = 0
	session.seekTargetSeconds = -1
}

fun shouldKeepAndroidScreenOn(session: AndroidPlayerSession): Boolean {
	val player = session.player
	// The screen stays on only for a visible player in an active state that also wants to play.
	if (player != null && session.visible && session.state != "paused" && session.state != "ended" && session.state != "error" && session.state != "idle") {
		return player.getPlayWhenReady()
	}
	return false
}

fun setAndroidKeepScreenOn(session: AndroidPlayerSession, keep: Boolean, reason: String): Unit {
	val changed = session.keepScreenOn != keep
	session.keepScreenOn = keep
	// Both views are set on every call, even when the value is unchanged, so a newly attached view
	// picks up the current flag. Only a real change is logged.
	if (session.containerView != null) {
		session.containerView!!.setKeepScreenOn(keep)
	}
	if (session.textureView != null) {
		session.textureView!!.setKeepScreenOn(keep)
	}
	if (changed) {
		console.log("[GY-Android][UTS] keepScreenOn id=" + session.playerId + " keep=" + keep + " reason=" + reason)
	}
}

/**
 * Recomputes whether the screen should stay on from the current session and applies the result.
 */
fun syncAndroidKeepScreenOn(session: AndroidPlayerSession, reason: String): Unit {
	setAndroidKeepScreenOn(session, shouldKeepAndroidScreenOn(session), reason)
}

fun emitAndroidEvent(session: AndroidPlayerSession, type: String): Unit {
	// The overlay is refreshed before the callback check, so controls update even with no
	// listener.
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val player = session.player
	val currentTime = readCurrentSeconds(player)
	val duration = readDurationSeconds(player)
	val state = readPlayerState(session)
	callback(_uO(
		"type" to type,
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to state,
			"currentTime" to currentTime,
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"density" to session.density,
			"requestedRect" to toRectDetail(session.requestedRect),
			"rect" to toRectDetail(session.lastRect)
		)
	))
}

fun emitAndroidReasonEvent(session: AndroidPlayerSession, type: String, reason: String): Unit {
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val player = session.player
	val currentTime = readCurrentSeconds(player)
	val duration = readDurationSeconds(player)
	val state = readPlayerState(session)
	callback(_uO(
		"type" to type,
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to state,
			"currentTime" to currentTime,
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"density" to session.density,
			"requestedRect" to toRectDetail(session.requestedRect),
			"rect" to toRectDetail(session.lastRect),
			"reason" to reason
		)
	))
}

/**
 * Unlike the other emitters, this one does not refresh the control overlay.
 */
fun emitAndroidControlEvent(session: AndroidPlayerSession, type: String): Unit {
	val callback = session.callback ?: return
	val player = session.player
	callback(_uO(
		"type" to type,
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to readPlayerState(session),
			"currentTime" to readCurrentSeconds(player),
			"duration" to readDurationSeconds(player),
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"fullScreen" to session.isFullscreen,
			"direction" to (if (session.isFullscreen) "horizontal" else "")
		)
	))
}

fun emitAndroidFullscreenChangeEvent(session: AndroidPlayerSession, fullScreen: Boolean): Unit {
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val player = session.player
	val currentTime = readCurrentSeconds(player)
	val duration = readDurationSeconds(player)
	val state = readPlayerState(session)
	val rootContainer = getRootContainer()
	val containerView = session.containerView
	// This is 0 when no transition start is recorded, and it never goes negative.
	val elapsedMs: Number = if (session.transitionStartedAtMs > 0) io.dcloud.uts.Math.max(0, readAndroidNowMs() - session.transitionStartedAtMs) else 0
	callback(_uO(
		"type" to "fullscreenchange",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to state,
			"currentTime" to currentTime,
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"density" to session.density,
			"requestedRect" to toRectDetail(session.requestedRect),
			"rect" to toRectDetail(session.lastRect),
			"fullScreen" to fullScreen,
			"direction" to (if (fullScreen) "horizontal" else ""),
			"strategy" to session.fullscreenStrategy,
			"phase" to session.fullscreenPhase,
			"rootWidth" to readAndroidRootWidth(rootContainer),
			"rootHeight" to readAndroidRootHeight(rootContainer),
			"rotation" to (if (containerView != null) containerView.getRotation() else 0),
			"elapsedMs" to elapsedMs,
			"fallbackReason" to session.lastFallbackReason,
			"transitionSeq" to session.transitionSeq
		)
	))
}

fun emitAndroidFullscreenTransitionEvent(session: AndroidPlayerSession, target: Boolean): Unit {
	val callback = session.callback ?: return
	val rootContainer = getRootContainer()
	callback(_uO(
		"type" to "fullscreentransition",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"target" to target,
			"phase" to session.fullscreenPhase,
			"strategy" to session.fullscreenStrategy,
			"transitionSeq" to session.transitionSeq,
			"rootWidth" to readAndroidRootWidth(rootContainer),
			"rootHeight" to readAndroidRootHeight(rootContainer),
			"previousRequestedOrientation" to session.previousRequestedOrientation,
			"previousAppOrientation" to session.previousAppOrientation,
			"fallbackReason" to session.lastFallbackReason
		)
	))
}

/**
 * Width, height and duration come from the caller rather than from the player, so the event
 * reports the values that triggered it.
 */
fun emitAndroidLoadedMetadataEvent(session: AndroidPlayerSession, width: Number, height: Number, duration: Number): Unit {
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val currentTime = readCurrentSeconds(session.player)
	val state = readPlayerState(session)
	callback(_uO(
		"type" to "loadedmetadata",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to state,
			"currentTime" to currentTime,
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"density" to session.density,
			"requestedRect" to toRectDetail(session.requestedRect),
			"rect" to toRectDetail(session.lastRect),
			"width" to width,
			"height" to height
		)
	))
}

/**
 * The caller supplies the position and duration, so the event carries the values at the moment the
 * seek completed.
 */
fun emitAndroidSeekedEvent(session: AndroidPlayerSession, currentTime: Number, duration: Number): Unit {
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val state = readPlayerState(session)
	callback(_uO(
		"type" to "seeked",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to state,
			"currentTime" to currentTime,
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"density" to session.density,
			"requestedRect" to toRectDetail(session.requestedRect),
			"rect" to toRectDetail(session.lastRect)
		)
	))
}

fun closeAndroidRatePanel(session: AndroidPlayerSession): Unit {
	// The flag is cleared before the overlay refresh so the redraw already hides the panel. The
	// auto-hide timer is then reset.
	session.ratePanelVisible = false
	updateAndroidControlOverlay(session)
	resetAndroidAutoHideIfNeeded(session)
}

fun emitAndroidPlaybackRateEvent(session: AndroidPlayerSession, reason: String): Unit {
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val player = session.player
	val currentTime = readCurrentSeconds(player)
	val duration = readDurationSeconds(player)
	val state = readPlayerState(session)
	callback(_uO(
		"type" to "playbackRate",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to state,
			"currentTime" to currentTime,
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"density" to session.density,
			"requestedRect" to toRectDetail(session.requestedRect),
			"rect" to toRectDetail(session.lastRect),
			"reason" to reason
		)
	))
}

fun emitAndroidProgressIfNeeded(session: AndroidPlayerSession, force: Boolean = false): Unit {
	val callback = session.callback ?: return
	val player = session.player
	val bufferedEnd = readBufferedEndSeconds(player)
	val duration = readDurationSeconds(player)
	// Nothing is reported until either the buffered end or the duration is known.
	if (bufferedEnd <= 0 && duration <= 0) {
		return
	}
	var bufferedDelta = bufferedEnd - session.lastBufferedEnd
	if (bufferedDelta < 0) {
		// Taking the absolute value means a shrinking buffered end, such as after a seek or a new
		// source, is reported like a growing one.
		bufferedDelta = 0 - bufferedDelta
	}
	// Only report when the buffered end moved by at least half a second, unless forced.
	if (!force && bufferedDelta < 0.5) {
		return
	}
	// The baseline moves only when an event is sent, so small steps add up until they pass the
	// half-second threshold.
	session.lastBufferedEnd = bufferedEnd
	var percent: Number = 0
	if (duration > 0) {
		// For example, 30 s buffered of 120 s gives 25. With an unknown duration the percent stays
		// 0.
		percent = (bufferedEnd / duration) * 100.0
		if (percent > 100) {
			percent = 100
		}
		if (percent < 0) {
			percent = 0
		}
	}
	callback(_uO(
		"type" to "progress",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to readPlayerState(session),
			"currentTime" to readCurrentSeconds(player),
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"buffered" to percent,
			"bufferedEnd" to bufferedEnd,
			"percent" to percent
		)
	))
}

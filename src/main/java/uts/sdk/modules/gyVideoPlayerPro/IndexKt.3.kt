package uts.sdk.modules.gyVideoPlayerPro

import android.graphics.Color
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.toString

/**
 * Sessions are keyed by normalized player id. Timer ticks look a session up again by that id and
 * by seq, so a tick left over from an earlier session or an earlier seq does nothing.
 */
private val playerSessionMap = Map<String, AndroidPlayerSession>()
private val ANDROID_STALLED_TIMEOUT_MS: Number = 12000
private val ANDROID_FULLSCREEN_STABLE_COUNT: Number = 2
private val ANDROID_FULLSCREEN_RECT_TOLERANCE_PX: Number = 4

fun emitAndroidCanPlay(session: AndroidPlayerSession, force: Boolean = false) {
	// Without force, canplay is sent once per waiting episode. A second READY with no waiting in
	// between is only logged. force re-sends it even when canplay was already emitted.
	if (!force && session.canPlayEmitted && !session.waitingEmitted) {
		logAndroidSeekReadyIfNeeded(session, "ready-no-waiting")
		return
	}
	val callback = session.callback ?: return
	logAndroidSeekReadyIfNeeded(session, "ready")
	session.canPlayEmitted = true
	session.waitingEmitted = false
	session.stalledEmitted = false
	session.lastPlayableAt = readAndroidNowMs()
	session.waitingStartedAtMs = 0
	val player = session.player
	val readyState = if (player != null && player.isPlaying) "playing" else "ready"
	if (session.state == "loading" || session.state == "waiting") {
		emitStateChange(session, readyState)
	}
	val duration = readDurationSeconds(player)
	val bufferedEnd = readBufferedEndSeconds(player)
	var percent: Number = 0
	if (duration > 0) {
		// Buffered share of the whole duration, clamped to 0..100. For example, bufferedEnd 30 s
		// with duration 120 s gives 25. Duration 0 or less leaves it at 0.
		percent = (bufferedEnd / duration) * 100.0
		if (percent > 100) {
			percent = 100
		}
		if (percent < 0) {
			percent = 0
		}
	}
	callback.invoke(_uO(
		"type" to "canplay",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to readPlayerState(session),
			"currentTime" to readCurrentSeconds(player),
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"bufferedEnd" to bufferedEnd,
			"percent" to percent
		)
	))
}

fun emitAndroidWaiting(session: AndroidPlayerSession, reason: String) {
	if (session.waitingEmitted) {
		return
	}
	val callback = session.callback ?: return
	session.waitingStartedAtMs = readAndroidNowMs()
	session.waitingEmitted = true
	session.stalledEmitted = false
	if (session.lastPlayableAt <= 0) {
		session.lastPlayableAt = session.waitingStartedAtMs
	}
	logAndroidSeekBufferingStart(session, reason)
	emitStateChange(session, "waiting")
	val player = session.player
	callback.invoke(_uO(
		"type" to "waiting",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to readPlayerState(session),
			"currentTime" to readCurrentSeconds(player),
			"duration" to readDurationSeconds(player),
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"bufferedEnd" to readBufferedEndSeconds(player),
			"reason" to reason
		)
	))
}

fun emitAndroidStalled(session: AndroidPlayerSession, reason: String) {
	if (session.stalledEmitted) {
		return
	}
	val callback = session.callback ?: return
	val waitingMs = readAndroidWaitingMs(session)
	// stalled fires only after waiting has lasted at least 12000 ms. stalledEmitted limits it to
	// one event per waiting episode, because waiting and canplay both clear the flag.
	if (waitingMs < ANDROID_STALLED_TIMEOUT_MS) {
		return
	}
	session.stalledEmitted = true
	console.log("[GY-Android][UTS] media3 stalled id=" + session.playerId + " reason=" + reason + " waitingMs=" + waitingMs.toString(10) + " current=" + readCurrentSeconds(session.player).toString(10) + " bufferedEnd=" + readBufferedEndSeconds(session.player).toString(10) + " trace=" + session.seekTraceId.toString(10))
	val player = session.player
	callback.invoke(_uO(
		"type" to "stalled",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to readPlayerState(session),
			"currentTime" to readCurrentSeconds(player),
			"duration" to readDurationSeconds(player),
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"bufferedEnd" to readBufferedEndSeconds(player),
			"errMsg" to "视频缓冲超时",
			"errorType" to "stalled-timeout",
			"errorCode" to "stalled-timeout",
			"recoverable" to true,
			"reason" to reason
		)
	))
}

fun emitAndroidErrorEvent(session: AndroidPlayerSession, errMsg: String, errorType: String = "", errorCode: String = "", recoverable: Boolean = false) {
	// A repeated non-recoverable error is dropped. A recoverable one is always re-sent.
	if (session.state == "error" && !recoverable) {
		return
	}
	// The state, keep-screen-on and overlay are updated before the callback check, so they change
	// even when no callback is set.
	session.state = "error"
	syncAndroidKeepScreenOn(session, "error")
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val player = session.player
	val currentTime = readCurrentSeconds(player)
	val duration = readDurationSeconds(player)
	callback.invoke(_uO(
		"type" to "error",
		"detail" to _uO(
			"playerId" to session.playerId,
			"src" to session.currentSrc,
			"seq" to session.seq,
			"state" to "error",
			"currentTime" to currentTime,
			"duration" to duration,
			"playbackRate" to session.playbackRate,
			"rate" to session.playbackRate,
			"density" to session.density,
			"requestedRect" to toRectDetail(session.requestedRect),
			"rect" to toRectDetail(session.lastRect),
			"errMsg" to errMsg,
			"errorType" to errorType,
			"errorCode" to errorCode,
			"recoverable" to recoverable
		)
	))
}

fun emitStateChange(session: AndroidPlayerSession, state: String) {
	session.state = state
	when (state) {
		"loading", "waiting", "ready", "paused", "playing", "seeking", "error", "ended", "idle" ->
			syncAndroidKeepScreenOn(session, "state-" + state)
	}
	emitAndroidEvent(session, "statechange")
}

fun emitLoadedMetadataIfReady(session: AndroidPlayerSession) {
	if (session.loadedMetadataEmitted) {
		return
	}
	val player = session.player ?: return
	val duration = readDurationSeconds(player)
	val playbackState = player.playbackState
	// Metadata is still sent with an unknown duration once the player is READY or ENDED. Otherwise
	// a source with no duration would never emit it.
	if (duration <= 0 && playbackState != Player.STATE_READY && playbackState != Player.STATE_ENDED) {
		return
	}
	session.loadedMetadataEmitted = true
	refreshAndroidTextureLayout(session)
	emitAndroidLoadedMetadataEvent(session, readVideoWidth(player), readVideoHeight(player), duration)
}

fun inspectAndroidPlayerDiagnostics(session: AndroidPlayerSession) {
	val player = session.player ?: return
	if (session.state == "error") {
		return
	}
	if (player.playerError != null) {
		emitAndroidErrorEvent(session, "video player failed", "player-failed", "player-failed")
		return
	}
	val playbackState = player.playbackState
	val duration = readDurationSeconds(player)
	val bufferedEnd = readBufferedEndSeconds(player)
	readCurrentSeconds(player)
	if (bufferedEnd > 0 || duration > 0) {
		emitAndroidProgressIfNeeded(session)
	}
	if (playbackState == Player.STATE_READY) {
		// force follows waitingEmitted, so a READY that ends a waiting episode always produces
		// canplay.
		emitAndroidCanPlay(session, session.waitingEmitted)
		return
	}
	// Buffering only counts as waiting while playWhenReady is set. Buffering while paused emits
	// nothing.
	if (playbackState == Player.STATE_BUFFERING && player.playWhenReady) {
		emitAndroidWaiting(session, "buffering")
		if (readAndroidWaitingMs(session) >= ANDROID_STALLED_TIMEOUT_MS) {
			emitAndroidStalled(session, "android-buffering-timeout")
		}
		return
	}
	if (playbackState == Player.STATE_ENDED && session.loop) {
		// The loop restart seeks to 0 and then reapplies the rate before play(). endedEmitted is
		// cleared so the next real end can emit ended again.
		player.seekTo(0)
		applyAndroidPlaybackRate(session)
		player.play()
		session.endedEmitted = false
		emitStateChange(session, "playing")
		emitAndroidReasonEvent(session, "play", "loop")
	}
}

fun emitTimeUpdate(session: AndroidPlayerSession) {
	emitLoadedMetadataIfReady(session)
	inspectAndroidPlayerDiagnostics(session)
	emitAndroidEvent(session, "timeupdate")
}

fun stopTimeUpdateTimer(session: AndroidPlayerSession) {
	if (!numberEquals(session.timeUpdateTimer, -1)) {
		clearTimeout(session.timeUpdateTimer)
		session.timeUpdateTimer = -1
	}
}

fun startTimeUpdateTimer(session: AndroidPlayerSession, seq: Number) {
	stopTimeUpdateTimer(session)
	scheduleTimeUpdateTick(session.playerId, seq)
}

fun scheduleTimeUpdateTick(playerId: String, seq: Number) {
	val pid = normalizePlayerId(playerId)
	val first = playerSessionMap.get(pid) ?: return
	// seq is checked both when scheduling and when the tick fires. A tick from a session whose seq
	// no longer matches, or whose player is gone, stops the chain.
	if (!numberEquals(first.seq, seq) || first.player == null) {
		return
	}
	// The tick reschedules itself every 500 ms and does its work on the main thread, where the
	// player and views are used.
	first.timeUpdateTimer = setTimeout({
		runOnMainThread {
			val session = playerSessionMap.get(pid) ?: return@runOnMainThread
			if (!numberEquals(session.seq, seq) || session.player == null) {
				return@runOnMainThread
			}
			// The id is cleared first, so stopTimeUpdateTimer does not clear a timer that has
			// already fired, and the next schedule can store its own id.
			session.timeUpdateTimer = -1
			emitLoadedMetadataIfReady(session)
			val state = readPlayerState(session)
			// With loop on, an ended tick runs diagnostics, which restart playback, and keeps
			// ticking instead of emitting ended.
			if (state == "ended") {
				if (session.loop) {
					inspectAndroidPlayerDiagnostics(session)
					scheduleTimeUpdateTick(pid, seq)
					return@runOnMainThread
				}
				emitTimeUpdate(session)
				if (!session.endedEmitted) {
					session.endedEmitted = true
					emitStateChange(session, "ended")
					emitAndroidEvent(session, "ended")
				}
				// A non-looping end stops the chain; nothing is rescheduled after this.
				stopTimeUpdateTimer(session)
				return@runOnMainThread
			}
			// In loading, seeking, error and idle no timeupdate is sent, but ticking continues.
			if (state == "playing" || state == "paused" || state == "waiting" || state == "ready") {
				emitTimeUpdate(session)
			}
			scheduleTimeUpdateTick(pid, seq)
		}
	}, 500)
}

fun ensurePlayerViews(session: AndroidPlayerSession, rect: AndroidPlayerRect): Boolean {
	val activity = UTSAndroid.getUniActivity()
	val rootContainer = getRootContainer()
	if (activity == null || rootContainer == null) {
		console.error("[GY-Android][UTS] activity/root missing, id=" + session.playerId)
		emitAndroidErrorEvent(session, "activity-root-missing", "activity-root-missing", "activity-root-missing")
		return false
	}
	val isFullScreen = session.isFullscreen
	// In fullscreen the root container's rect is used instead of the requested rect.
	val effectiveRect = if (isFullScreen) readRootContainerRect(rootContainer) else rect
	var container = session.containerView
	val layoutParams = if (isFullScreen) createFullscreenLayoutParams(session, rootContainer) else createContainerLayoutParams(rect)
	if (container == null) {
		// The container and texture are set not clickable and not focusable, so they never take
		// clicks or focus themselves.
		container = FrameLayout(activity)
		container.setBackgroundColor(Color.BLACK)
		container.setClickable(false)
		container.setLongClickable(false)
		container.setFocusable(false)
		container.setFocusableInTouchMode(false)
		container.setClipChildren(true)
		session.containerView = container
		rootContainer.addView(container, layoutParams)
	} else {
		container.layoutParams = layoutParams
	}
	applyAndroidRootFullscreenClip(rootContainer, isFullScreen)
	applyAndroidFullscreenVisualTransform(session, container, rootContainer, isFullScreen)
	val visible = session.visible
	// INVISIBLE rather than GONE, so the views keep their layout while hidden.
	container.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
	// Keeps the player above other children of the root container.
	container.bringToFront()

	var textureView = session.textureView
	if (textureView == null) {
		textureView = TextureView(activity)
		textureView.setClickable(false)
		textureView.setLongClickable(false)
		textureView.setFocusable(false)
		textureView.setFocusableInTouchMode(false)
		session.textureView = textureView
		container.addView(textureView, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		))
	}
	updateAndroidTextureLayout(session, textureView, rootContainer, isFullScreen, effectiveRect)
	textureView.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
	ensureAndroidControlOverlay(session, container)
	syncAndroidKeepScreenOn(session, "sync-views")
	return true
}

fun applyAndroidPlayerVisualLayout(session: AndroidPlayerSession, rect: AndroidPlayerRect, fullScreen: Boolean) {
	val rootContainer = getRootContainer() ?: return
	val container = session.containerView ?: return
	val effectiveRect = if (fullScreen) readRootContainerRect(rootContainer) else rect
	container.layoutParams = if (fullScreen) {
		createFullscreenLayoutParams(session, rootContainer)
	} else {
		createContainerLayoutParams(effectiveRect)
	}
	applyAndroidRootFullscreenClip(rootContainer, fullScreen)
	applyAndroidFullscreenVisualTransform(session, container, rootContainer, fullScreen)
	container.setVisibility(if (session.visible) View.VISIBLE else View.INVISIBLE)
	container.bringToFront()
	if (session.textureView != null) {
		updateAndroidTextureLayout(session, session.textureView!!, rootContainer, fullScreen, effectiveRect)
		session.textureView!!.setVisibility(if (session.visible) View.VISIBLE else View.INVISIBLE)
	}
	updateAndroidControlOverlay(session)
}

fun clearAndroidFullscreenTransitionTimer(session: AndroidPlayerSession) {
	if (!numberEquals(session.transitionTimer, -1)) {
		clearTimeout(session.transitionTimer)
		session.transitionTimer = -1
	}
}

fun beginAndroidFullscreenTransition(session: AndroidPlayerSession, phase: String, target: String): Number {
	clearAndroidFullscreenTransitionTimer(session)
	// The returned seq lets callers detect that a newer transition has started since theirs.
	session.transitionSeq += 1
	session.transitionStartedAtMs = readAndroidNowMs()
	session.fullscreenPhase = phase
	session.fullscreenTransitioning = true
	session.fullscreenTarget = target
	session.stableRootRect = AndroidPlayerRect()
	session.stableRootCount = 0
	session.fullscreenExitStableRect = AndroidPlayerRect()
	session.fullscreenExitStableRectRevision = 0
	session.fullscreenExitStableCount = 0
	// The pending normal-rect revision is recorded at the start of the transition, so later
	// updates can be told apart from it.
	session.fullscreenExitStartNormalRectRevision = session.pendingNormalRectRevision
	return session.transitionSeq
}

// Counts consecutive close root rects; the root is stable once the count reaches ANDROID_FULLSCREEN_STABLE_COUNT.
fun updateAndroidStableRoot(session: AndroidPlayerSession, rect: AndroidPlayerRect, requireLandscape: Boolean): Boolean {
	// && binds tighter than ||, so a portrait rect is rejected only when requireLandscape is set.
	// A rejected rect also resets the count.
	if (!hasUsableRect(rect) || requireLandscape && rect.width < rect.height) {
		session.stableRootRect = AndroidPlayerRect()
		session.stableRootCount = 0
		return false
	}
	// A rect outside the tolerance restarts the count at 1. For example, 1920x1080 followed by a
	// rect within 4 px of it makes the count 2, which counts as stable.
	if (isRectClose(session.stableRootRect, rect, ANDROID_FULLSCREEN_RECT_TOLERANCE_PX)) {
		session.stableRootCount += 1
	} else {
		session.stableRootRect = rect
		session.stableRootCount = 1
	}
	return session.stableRootCount >= ANDROID_FULLSCREEN_STABLE_COUNT
}

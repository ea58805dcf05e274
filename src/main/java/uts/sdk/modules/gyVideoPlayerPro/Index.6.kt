package uts.sdk.modules.gyVideoPlayerPro

import io.dcloud.uts.Map
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.toString

// 原生层平板自动横屏开关。
private val ANDROID_TABLET_AUTO_FULLSCREEN_ENABLED = false
// 注册式上下文池：按 videoId 查上下文。
private val contextMap = Map<String, GYVideoContext>()
// 播放器会话池：每个 playerId 对应一套原生播放器资源。
private val playerSessionMap = Map<String, AndroidPlayerSession>()

fun syncNativeVideoPlayer(playerId: String, src: String, top: Number, left: Number, width: Number, height: Number, initialTime: Number, autoplay: Boolean, loop: Boolean, muted: Boolean, objectFit: String, title: String, showBackBtn: Boolean, showMoreBtn: Boolean, showCenterPlayBtn: Boolean, showControls: Boolean, showFullscreenBtn: Boolean, enableProgressGesture: Boolean, callback: (event: Any) -> Unit, fullscreenDisabled: Boolean) {
	val session = getOrCreatePlayerSession(playerId)
	val density = readDisplayDensity()
	val requestedRect = createRequestedRect(top, left, width, height)
	val appliedRect = createAppliedRect(requestedRect, density)
	// Any src change counts as a reload, including a first sync after dispose, which sets
	// currentSrc to "".
	val reloadNeeded = session.currentSrc != src
	// 切换视频时直接提升 transitionSeq，让旧退出回调自动失效。
	val shouldInvalidateFullscreenTransition = reloadNeeded && session.fullscreenPhase != "inline"
	// Only when leaving a non-inline phase on src change; a timer cleared here cannot later fire
	// into the new video.
	if (shouldInvalidateFullscreenTransition) {
		clearAndroidFullscreenTransitionTimer(session)
		session.transitionSeq = session.transitionSeq + 1
	}
	session.callback = callback
	session.requestedRect = requestedRect
	session.lastRect = appliedRect
	session.density = density
	session.visible = true
	session.title = title
	session.showBackBtn = showBackBtn
	session.showMoreBtn = showMoreBtn
	session.showControls = showControls
	session.showCenterPlayBtn = showCenterPlayBtn
	session.showFullscreenBtn = showFullscreenBtn
	session.fullscreenDisabled = fullscreenDisabled
	session.enableProgressGesture = enableProgressGesture
	session.objectFit = normalizeObjectFit(objectFit)
	session.loop = loop
	// 全屏阶段二次校验：inline 允许更新普通态，exiting-system 只允许更新待恢复值。
	if (session.fullscreenPhase == "inline") {
		session.normalRect = appliedRect
	} else if (session.fullscreenPhase == "exiting-system") {
		session.pendingNormalRect = appliedRect
		// The revision lets the exit step tell whether a newer rect arrived after it read
		// pendingNormalRect.
		session.pendingNormalRectRevision = session.pendingNormalRectRevision + 1
	}
	// Reset per-video flags so the one-shot events (loadedmetadata, canplay, ended and similar)
	// can fire again for the new src.
	if (reloadNeeded) {
		session.seq = session.seq + 1
		session.currentSrc = src
		session.controlsVisible = true
		session.ratePanelVisible = false
		session.normalControlRelayoutPending = false
		session.swiping = false
		session.progressDragging = false
		session.centerFeedbackVisible = false
		session.loadedMetadataEmitted = false
		session.endedEmitted = false
		session.canPlayEmitted = false
		session.waitingEmitted = false
		session.stalledEmitted = false
		session.lastBufferedEnd = 0
		session.lastPlayableAt = 0
		session.seekStartedAtMs = 0
		session.seekTargetSeconds = -1
		session.waitingStartedAtMs = 0
		stopTimeUpdateTimer(session)
		// 切换视频时统一关闭旧自动隐藏任务，避免回收中的控制层被旧延迟消息再次拉起。
		clearAndroidAutoHideTimer(session)
		clearAndroidSingleTapTimer(session)
		clearAndroidCenterFeedbackTimer(session)
	}
	// Capture seq before posting; the main-thread block runs later and must detect whether a newer
	// sync or a dispose has happened in between.
	val seq = session.seq
	runOnMainThread {
		val latest = playerSessionMap.get(session.playerId)
		// Bail out if the session was disposed or replaced, seq moved on, or src changed since
		// posting, so only the newest sync touches views and the player.
		if (latest == null || !numberEquals(latest.seq, seq) || latest.currentSrc != src) {
			return@runOnMainThread
		}
		// 切换视频时，如果会话仍处于全屏，先整体复位全屏状态。
		if (shouldInvalidateFullscreenTransition && latest.fullscreenPhase != "inline") {
			forceResetAndroidFullscreen(latest, "src-change", true)
		}
		// If views cannot be created or placed, skip player setup; the next sync retries.
		if (!ensurePlayerViews(latest, appliedRect)) {
			return@runOnMainThread
		}
		val player = ensureExoPlayer(latest, muted, loop)
		if (player == null) {
			return@runOnMainThread
		}
		console.log("[GY-Android][UTS] media3 sync id=" + latest.playerId + " seq=" + seq.toString(10) + " density=" + density.toString(10) + " requested" + describeRect(requestedRect) + " applied" + describeRect(appliedRect) + " reload=" + reloadNeeded + " objectFit=" + objectFit)
		if (reloadNeeded) {
			loadAndroidMedia(latest, src, initialTime, autoplay, loop, muted)
		} else {
			// 非全屏过渡中时恢复显示普通态视图。
			if (!latest.fullscreenTransitioning) {
				latest.containerView?.visibility = /* VISIBLE */ 0
				latest.textureView?.visibility = /* VISIBLE */ 0
			}
			updateAndroidControlOverlay(latest)
			startTimeUpdateTimer(latest, seq)
		}
		maybeApplyAndroidAutoFullscreen(latest, "native-sync")
	}
}

fun disposeNativeVideoPlayer(playerId: String) {
	val normalizedPlayerId = normalizePlayerId(playerId)
	val session = playerSessionMap.get(normalizedPlayerId)
	if (session == null) {
		console.log("[GY-Android][UTS] media3 dispose skipped, id=" + normalizedPlayerId)
		return
	}
	// Bumping seq makes any sync block still queued for this session return early.
	session.seq = session.seq + 1
	clearAndroidFullscreenTransitionTimer(session)
	session.transitionSeq = session.transitionSeq + 1
	// The phase is set before the main-thread block, so the fullscreen reset below still runs
	// there.
	session.fullscreenPhase = "disposing"
	session.visible = false
	// 先从池中移除：之后该 id 重新 sync 时会新建独立会话，不污染旧会话。
	playerSessionMap.delete(normalizedPlayerId)
	contextMap.delete(normalizedPlayerId)
	// 在主线程完整释放播放器资源。
	runOnMainThread {
		// 若销毁时该视频仍处于全屏/退出过渡中，先复位全屏状态。
		if (session.fullscreenPhase != "inline") {
			forceResetAndroidFullscreen(session, "dispose", true)
		}
		hideAndroidPlayerViews(session)
		stopTimeUpdateTimer(session)
		// Stop the timer first, then emit one last time update so listeners get the final position
		// before paused/disposed.
		emitTimeUpdate(session)
		if (session.player != null) {
			session.player!!.pause()
			emitStateChange(session, "paused")
			emitAndroidReasonEvent(session, "pause", "dispose")
		}
		// Views are removed while the player still exists; release comes after.
		removePlayerViews(session)
		if (session.player != null) {
			session.player!!.release()
			session.player = null
		}
		session.state = "idle"
		emitAndroidEvent(session, "disposed")
		// The callback is cleared only after "disposed" is emitted, so that event is the last one
		// delivered.
		session.callback = null
		session.currentSrc = ""
		session.state = "idle"
		session.loadedMetadataEmitted = false
		session.endedEmitted = false
		console.log("[GY-Android][UTS] media3 disposed, id=" + normalizedPlayerId)
	}
}

fun hideNativeVideoPlayer(playerId: String) {
	val normalizedPlayerId = normalizePlayerId(playerId)
	val session = playerSessionMap.get(normalizedPlayerId)
	if (session == null) {
		console.log("[GY-Android][UTS] media3 hide skipped, id=" + normalizedPlayerId)
		return
	}
	runOnMainThread {
		// 隐藏时也先退出全屏。
		if (session.fullscreenPhase != "inline") {
			forceResetAndroidFullscreen(session, "hide", true)
		}
		// The fullscreen reset above runs even when the player is already hidden.
		if (!session.visible) {
			console.log("[GY-Android][UTS] media3 hide skipped invisible, id=" + normalizedPlayerId)
			return@runOnMainThread
		}
		session.ratePanelVisible = false
		session.controlsVisible = true
		clearAndroidAutoHideTimer(session)
		clearAndroidSingleTapTimer(session)
		clearAndroidCenterFeedbackTimer(session)
		hideAndroidPlayerViews(session)
		pauseAndroidPlayer(normalizedPlayerId, true, "hide")
		session.visible = false
		emitAndroidEvent(session, "hidden")
		console.log("[GY-Android][UTS] media3 hidden, id=" + normalizedPlayerId)
	}
}

fun requestNativeVideoPlayerFullScreen(playerId: String) {
	runOnMainThread {
		requestAndroidFullScreen(playerId)
	}
}

fun exitNativeVideoPlayerFullScreen(playerId: String) {
	runOnMainThread {
		exitAndroidFullScreen(playerId)
	}
}

fun setNativeVideoPlayerAutoFullscreen(playerId: String, enabled: Boolean) {
	// This creates a session when none exists for the id.
	val session = getOrCreatePlayerSession(playerId)
	runOnMainThread {
		// With the file-level flag false, this is always false, so every call stops the monitor.
		session.autoFullscreenEnabled = ANDROID_TABLET_AUTO_FULLSCREEN_ENABLED && enabled && isAndroidLargeScreen()
		if (session.autoFullscreenEnabled) {
			startAndroidAutoOrientationMonitor(session)
			maybeApplyAndroidAutoFullscreen(session, "monitor-enabled")
		} else {
			stopAndroidAutoOrientationMonitor(session, "monitor-disabled")
		}
	}
}

fun setNativeVideoPlayerDebug(playerId: String, debug: Boolean) {
	val session = getOrCreatePlayerSession(playerId)
	session.debug = debug
	console.log("[GY-Android][UTS] debug set id=" + session.playerId + ", debug=" + debug)
}

fun createVideoContextByJs(videoId: String): Int {
	val context = createVideoContext(videoId)
	if (context != null) {
		return UTSBridge.registerJavaScriptClassInstance(GYVideoContextByJsProxy(context))
	} else {
		// 0 signals that no context exists for videoId.
		return 0
	}
}

fun pingNativeVideoPlayerByJs(): String {
	return pingNativeVideoPlayer()
}

fun syncNativeVideoPlayerByJs(playerId: String, src: String, top: Number, left: Number, width: Number, height: Number, initialTime: Number, autoplay: Boolean, loop: Boolean, muted: Boolean, objectFit: String, title: String, showBackBtn: Boolean, showMoreBtn: Boolean, showCenterPlayBtn: Boolean, showControls: Boolean, showFullscreenBtn: Boolean, enableProgressGesture: Boolean, callback: UTSCallback, fullscreenDisabled: Boolean = false) {
	// 首次调用时缓存 JS 回调包装，之后复用同一个函数对象。
	syncNativeVideoPlayer(playerId, src, top, left, width, height, initialTime, autoplay, loop, muted, objectFit, title, showBackBtn, showMoreBtn, showCenterPlayBtn, showControls, showFullscreenBtn, enableProgressGesture, (callback.fnJS ?: run {
		callback.fnJS = fun(event: Any): Unit {
			callback.invoke(event)
		}
		callback.fnJS
	}) as (event: Any) -> Unit, fullscreenDisabled)
}

fun disposeNativeVideoPlayerByJs(playerId: String) {
	disposeNativeVideoPlayer(playerId)
}

fun hideNativeVideoPlayerByJs(playerId: String) {
	hideNativeVideoPlayer(playerId)
}

fun requestNativeVideoPlayerFullScreenByJs(playerId: String) {
	requestNativeVideoPlayerFullScreen(playerId)
}

fun exitNativeVideoPlayerFullScreenByJs(playerId: String) {
	exitNativeVideoPlayerFullScreen(playerId)
}

fun setNativeVideoPlayerAutoFullscreenByJs(playerId: String, enabled: Boolean) {
	setNativeVideoPlayerAutoFullscreen(playerId, enabled)
}

fun setNativeVideoPlayerDebugByJs(playerId: String, debug: Boolean) {
	setNativeVideoPlayerDebug(playerId, debug)
}

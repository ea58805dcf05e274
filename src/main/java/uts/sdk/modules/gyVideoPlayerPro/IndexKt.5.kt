package uts.sdk.modules.gyVideoPlayerPro

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString

private val contextMap = Map<String, GYVideoContext>()
private val playerSessionMap = Map<String, AndroidPlayerSession>()

fun exitAndroidFullScreenWithOrigin(playerId: String, origin: String): Unit {
	val session = playerSessionMap.get(normalizePlayerId(playerId));
	// No session, no container, or already inline means there is nothing to exit.
	if (session == null || session.containerView == null || session.fullscreenPhase == "inline") {
		return;
	}
	// A system exit is already in progress, so a repeated request is only logged and dropped
	// rather than starting a second orientation change.
	if (session.fullscreenPhase == "exiting-system"){
		logAndroidFullscreenState(session, "exit-ignored")
		return;
	}
	// A manual exit while the device is still physically landscape sets autoReentrySuppressed, so
	// auto-rotation does not immediately put the player back into fullscreen.
	if (origin == "manual" && session.autoPhysicalOrientation == "landscape") {
		session.autoReentrySuppressed = true;
	}
	// The fake-landscape strategy never changes system orientation, so it restores in one
	// synchronous pass with no poll.
	if (session.fullscreenStrategy == "fake-landscape-phone") {
		// Bumping transitionSeq makes any poll started with the earlier value no longer match.
		session.transitionSeq = session.transitionSeq + 1;
		session.transitionStartedAtMs = readAndroidNowMs();
		emitAndroidFullscreenTransitionEvent(session, false);
		// Prefer normalRect and fall back to lastRect when normalRect is not usable.
		val rect = if (hasUsableRect(session.normalRect)) {
			session.normalRect;
		} else {
			session.lastRect;
		}
		session.fullscreen = false;
		session.fullscreenEventActive = false;
		session.fullscreenTransitioning = false;
		session.fullscreenTarget = "";
		session.fullscreenDirection = "";
		session.fullscreenPhase = "inline";
		applyAndroidPlayerVisualLayout(session, rect, false);
		logAndroidFullscreenState(session, "phone-fake-restored");
		emitAndroidFullscreenTransitionEvent(session, false);
		emitAndroidFullscreenChangeEvent(session, false);
		// Strategy and origin are cleared only after the events above, so those events are built
		// while both are still set.
		session.fullscreenStrategy = "";
		session.fullscreenEntryOrigin = "";
		session.transitionStartedAtMs = 0;
		return;
	}
	// The returned seq is passed to the poll so it can tell whether it still belongs to the
	// current transition.
	val seq = beginAndroidFullscreenTransition(session, "exiting-system", "exit");
	session.fullscreenExitStartedAtMs = session.transitionStartedAtMs;
	// A usable pendingNormalRect is kept, and it is seeded from normalRect only when none is set.
	if (!hasUsableRect(session.pendingNormalRect)) {
		session.pendingNormalRect = session.normalRect;
	}
	emitAndroidFullscreenTransitionEvent(session, false);
	logAndroidFullscreenState(session, "exit-request")
	requestAndroidPreviousVisualOrientation(session);
	scheduleAndroidFullscreenTransitionPoll(session, seq);
}

fun ensureExoPlayer(
	session: AndroidPlayerSession,
	muted: Boolean,
	loop: Boolean
): ExoPlayer? {
	val host = UTSAndroid.getUniActivity()
	if (host == null) {
		emitAndroidErrorEvent(session, "activity-missing", "activity-missing", "activity-missing");
		return null;
	}
	var player = session.player;
	if (player == null) {
		// One player per session, created lazily on first use and reused after that.
		player = ExoPlayer.Builder(host as Context).build();
		session.player = player;
		console.log("[GY-Android][UTS] create media3 player id=" + session.playerId);
	}
	player.volume = (if (muted) 0.0 else 1.0).toFloat();
	player.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF;
	// The texture view is reattached on every call, so a view created after the player still gets
	// video.
	if (session.textureView != null) {
		player.setVideoTextureView(session.textureView!!);
	}
	applyAndroidPlaybackRate(session);
	return player;
}

fun applyAndroidPlaybackRate(session: AndroidPlayerSession): Unit {
	val player = session.player;
	if (player == null) {
		return;
	}
	player.setPlaybackSpeed(session.playbackRate.toFloat());
}

fun setAndroidPlaybackRate(playerId: String, rate: Number, reason: String): Unit {
	// The rate can be set before a player exists; ensureExoPlayer applies the stored value later.
	val session = getOrCreatePlayerSession(playerId);
	val normalizedRate = normalizePlaybackRate(rate);
	session.playbackRate = normalizedRate;
	applyAndroidPlaybackRate(session);
	emitAndroidPlaybackRateEvent(session, reason);
	console.log(
		"[GY-Android][UTS] playbackRate id=" + session.playerId + " rate=" + normalizedRate.toString(10) + " reason=" + reason
	);
}

fun loadAndroidMedia(
	session: AndroidPlayerSession,
	src: String,
	initialTime: Number,
	autoplay: Boolean,
	loop: Boolean,
	muted: Boolean
): Unit {
	val player = ensureExoPlayer(session, muted, loop);
	if (player == null) {
		return;
	}
	val mediaItem = MediaItem.fromUri(src);
	// Stop and clear first so the previous media cannot keep playing or buffering under the new
	// item.
	player.stop();
	player.clearMediaItems();
	player.setMediaItem(mediaItem);
	val initial = normalizeInitialTime(initialTime);
	// A start time of 0 or less skips the seek, and any seek happens before prepare.
	if (initial > 0) {
		player.seekTo(toMs(initial));
	}
	applyAndroidPlaybackRate(session);
	player.prepare();
	// Reset the one-shot event flags so the new media can emit them again.
	session.loadedMetadataEmitted = false;
	session.endedEmitted = false;
	session.canPlayEmitted = false;
	session.waitingEmitted = false;
	session.stalledEmitted = false;
	session.lastBufferedEnd = 0;
	session.lastPlayableAt = 0;
	session.seekStartedAtMs = 0;
	// -1 marks that no seek target is pending.
	session.seekTargetSeconds = -1;
	session.waitingStartedAtMs = 0;
	emitStateChange(session, "loading");
	// loading and ready are reported immediately even though prepare runs asynchronously.
	emitStateChange(session, "ready");
	emitAndroidEvent(session, "ready");
	inspectAndroidPlayerDiagnostics(session)
	if (autoplay) {
		playAndroidPlayer(session.playerId, "autoplay");
	} else {
		// A reused player may still have playWhenReady set, so it is paused explicitly.
		player.pause();
		emitStateChange(session, "ready");
	}
	startTimeUpdateTimer(session, session.seq);
}

fun playAndroidPlayer(playerId: String, reason: String): Unit {
	val session = playerSessionMap.get(normalizePlayerId(playerId));
	if (session == null || session.player == null) {
		return;
	}
	val player = session.player!!;
	// Without loop, an ended player is rewound to 0 so play restarts instead of staying ended.
	if (
		!session.loop &&
		(player.playbackState == Player.STATE_ENDED || readPlayerState(session) == "ended")
	) {
		player.seekTo(0);
	}
	applyAndroidPlaybackRate(session);
	player.play();
	// Cleared so the next end of playback emits ended again.
	session.endedEmitted = false;
	emitStateChange(session, "playing");
	emitAndroidReasonEvent(session, "play", reason);
	inspectAndroidPlayerDiagnostics(session)
	startTimeUpdateTimer(session, session.seq);
}

fun pauseAndroidPlayer(playerId: String, emitPauseEvent: Boolean, reason: String): Unit {
	val session = playerSessionMap.get(normalizePlayerId(playerId));
	if (session == null || session.player == null) {
		return;
	}
	session.player!!.pause();
	emitStateChange(session, "paused");
	if (emitPauseEvent) {
		emitAndroidReasonEvent(session, "pause", reason);
	}
}

fun stopAndroidPlayer(playerId: String): Unit {
	val session = playerSessionMap.get(normalizePlayerId(playerId));
	if (session == null || session.player == null) {
		return;
	}
	session.player!!.pause();
	// Stop keeps the media prepared and only pauses and rewinds to 0.
	session.player!!.seekTo(0);
	// stop 是显式停止语义：立即上报 paused。
	emitStateChange(session, "paused");
	emitAndroidReasonEvent(session, "pause", "context-stop");
}

fun seekAndroidPlayer(playerId: String, position: Number): Unit {
	val session = playerSessionMap.get(normalizePlayerId(playerId));
	if (session == null || session.player == null) {
		return;
	}
	val second = normalizeInitialTime(position);
	// seq is captured so the delayed callback is dropped if the session's seq changed during the
	// delay.
	val seq = session.seq;
	// Each seek gets a new trace id so its log lines can be matched.
	session.seekTraceId = session.seekTraceId + 1;
	session.seekTargetSeconds = second;
	session.seekStartedAtMs = readAndroidNowMs();
	session.waitingStartedAtMs = 0;
	session.waitingEmitted = false;
	session.stalledEmitted = false;
	session.lastPlayableAt = 0;
	console.log(
		"[GY-Android][UTS] seek start id=" +
			session.playerId +
			" trace=" +
			session.seekTraceId.toString(10) +
			" target=" +
			second.toString(10) +
			" current=" +
			readCurrentSeconds(session.player).toString(10) +
			" bufferedEnd=" +
			readBufferedEndSeconds(session.player).toString(10) +
			" playbackState=" +
			describeAndroidPlaybackState(session.player) +
			" playWhenReady=" +
			session.player!!.playWhenReady.toString() +
			" rate=" +
			session.playbackRate.toString(10)
	);
	emitStateChange(session, "seeking");
	session.player!!.seekTo(toMs(second));
	// seeked is emitted after a fixed 120 ms on the main thread, not on seek completion, so the
	// reported position is whatever the player holds at that moment.
	setTimeout({
		runOnMainThread { _ ->
			val current = playerSessionMap.get(session.playerId);
			if (current == null || !numberEquals(current.seq, seq)) {
				return@runOnMainThread;
			}
			emitAndroidSeekedEvent(
				current,
				readCurrentSeconds(current.player),
				readDurationSeconds(current.player)
			);
			inspectAndroidPlayerDiagnostics(current)
			emitTimeUpdate(current);
		};
	}, 120);
}

/**
 * Hides the inner views only and leaves the container and keep-screen-on unchanged.
 */
fun hideAndroidLivePlayerViews(session: AndroidPlayerSession): Unit {
	if (session.textureView != null) {
		session.textureView!!.visibility = View.GONE;
	}
	if (session.tapLayerView != null) {
		session.tapLayerView!!.visibility = View.GONE;
	}
	if (session.topBarView != null) {
		session.topBarView!!.visibility = View.GONE;
	}
	if (session.controlBarView != null) {
		session.controlBarView!!.visibility = View.GONE;
	}
	if (session.fullscreenControlBarView != null) {
		session.fullscreenControlBarView!!.visibility = View.GONE;
	}
	if (session.centerPlayButtonView != null) {
		session.centerPlayButtonView!!.visibility = View.GONE;
	}
	if (session.swipeHintView != null) {
		session.swipeHintView!!.visibility = View.GONE;
	}
	if (session.rateShadeView != null) {
		session.rateShadeView!!.visibility = View.GONE;
	}
	if (session.ratePanelView != null) {
		session.ratePanelView!!.visibility = View.GONE;
	}
	session.ratePanelVisible = false;
}

fun hideAndroidPlayerViews(session: AndroidPlayerSession): Unit {
	setAndroidKeepScreenOn(session, false, "hide-views")
	hideAndroidLivePlayerViews(session);
	if (session.containerView != null) {
		session.containerView!!.visibility = View.GONE;
	}
}

fun removePlayerViews(session: AndroidPlayerSession): Unit {
	// Auto fullscreen is turned off before teardown so orientation changes cannot re-enter
	// fullscreen midway.
	session.autoFullscreenEnabled = false;
	stopAndroidAutoOrientationMonitor(session, "remove-views");
	setAndroidKeepScreenOn(session, false, "remove-views")
	clearAndroidAutoHideTimer(session);
	clearAndroidSingleTapTimer(session)
	clearAndroidCenterFeedbackTimer(session)
	// Detach the player's surface before the texture view is dropped.
	if (session.textureView != null && session.player != null) {
		session.player!!.clearVideoSurface();
	}
	if (session.rateShadeView != null) {
		val parent = session.rateShadeView!!.parent as ViewGroup?;
		if (parent != null) {
			parent.removeView(session.rateShadeView);
		}
	}
	if (session.ratePanelView != null) {
		val parent = session.ratePanelView!!.parent as ViewGroup?;
		if (parent != null) {
			parent.removeView(session.ratePanelView);
		}
	}
	val container = session.containerView;
	if (container != null) {
		// Children are cleared before the container is detached from its parent.
		container.removeAllViews();
		val parent = container.parent as ViewGroup?;
		if (parent != null) {
			parent.removeView(container);
		}
	}
	val rootContainer = getRootContainer();
	if (rootContainer != null) {
		applyAndroidRootFullscreenClip(rootContainer, false);
	}
	session.textureView = null;
	session.containerView = null;
	session.tapLayerView = null;
	session.topBarView = null
	session.backButtonView = null;
	session.titleView = null;
	session.moreButtonView = null;
	session.controlBarView = null;
	session.playButtonView = null;
	session.currentTimeView = null;
	session.progressView = null;
	session.rateButtonView = null;
	session.fullscreenButtonView = null;
	session.fullscreenControlBarView = null;
	session.fullscreenProgressView = null;
	session.fullscreenPlayButtonView = null;
	session.fullscreenTimeView = null;
	session.fullscreenRateButtonView = null;
	session.fullscreenToggleButtonView = null;
	session.centerPlayButtonView = null;
	session.swipeHintView = null;
	session.rateShadeView = null;
	session.ratePanelView = null;
	session.rateTitleView = null;
	session.rate075ButtonView = null;
	session.rate100ButtonView = null;
	session.rate125ButtonView = null;
	session.rate150ButtonView = null;
	session.rate175ButtonView = null;
	session.rate200ButtonView = null;
	session.fullscreen = false;
	session.fullscreenTransitioning = false;
	session.fullscreenTarget = "";
	session.pendingNormalRect = AndroidPlayerRect();
	session.pendingNormalRectRevision = 0;
	session.fullscreenExitStartNormalRectRevision = 0;
	session.fullscreenFrozenRect = AndroidPlayerRect();
	session.fullscreenExitStableRect = AndroidPlayerRect();
	session.fullscreenExitStableRectRevision = 0;
	session.fullscreenExitStableCount = 0;
	session.fullscreenExitStartedAtMs = 0;
	session.fullscreenDirection = "";
	clearAndroidFullscreenTransitionTimer(session);
	session.fullscreenPhase = "inline";
	session.fullscreenStrategy = "";
	// Incremented so any poll started with the old transitionSeq no longer matches.
	session.transitionSeq = session.transitionSeq + 1;
	session.transitionStartedAtMs = 0;
	// -1 means no previous orientation has been captured.
	session.previousRequestedOrientation = -1;
	session.previousRequestedOrientationCaptured = false;
	session.previousAppOrientation = 0;
	session.previousDisplayRotation = -1;
	session.stableRootRect = AndroidPlayerRect();
	session.stableRootCount = 0;
	session.fullscreenSystemFallback = false;
	session.lastFallbackReason = "";
	session.fullscreenEventActive = false;
	session.fullscreenEntryOrigin = "";
	session.autoLastActionAtMs = 0;
	session.controlsVisible = true;
	session.ratePanelVisible = false;
	session.normalControlRelayoutPending = false;
	session.swiping = false;
	session.swipeStartTime = 0;
	session.swipeSeekTime = 0;
	session.progressDragging = false;
	session.dragCurrentTime = 0;
	session.centerFeedbackVisible = false;
	session.canPlayEmitted = false;
	session.waitingEmitted = false;
	session.stalledEmitted = false;
	session.lastBufferedEnd = 0;
	session.lastPlayableAt = 0;
	session.seekStartedAtMs = 0;
	session.seekTargetSeconds = -1;
	session.waitingStartedAtMs = 0;
}

// ====================================================
//  导出方法
// ====================================================

/**
 * 创建上下文对象
 */
fun createVideoContext(videoId: String): GYVideoContext {
	val playerId = normalizePlayerId(videoId);
	// One context is cached per normalized id, so raw ids that normalize the same share it.
	var context = contextMap.get(playerId);
	if (context == null) {
		context = AndroidVideoContext(playerId) as GYVideoContext;
		contextMap.set(playerId, context!!);
	}
	return context as GYVideoContext;
}

/**
 * 模块存活检查
 */
fun pingNativeVideoPlayer(): String {
	console.log("[GY-Android][UTS] media3 player ping ok");
	return "android-media3-player-ok";
}

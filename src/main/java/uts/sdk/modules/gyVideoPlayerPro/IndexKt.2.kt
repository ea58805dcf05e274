package uts.sdk.modules.gyVideoPlayerPro

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout

// Android video player: fullscreen top bar and control bar layout, control overlay refresh,
// and the auto-hide and centre-feedback timers.

private val playerSessionMap: Map<String, AndroidPlayerSession> = Map<String, AndroidPlayerSession>()
private val ANDROID_CONTROL_AUTO_HIDE_MS: Number = 3000
/**
 * Must be assigned before showAndroidCenterFeedback runs, or reading it throws
 * UninitializedPropertyAccessException.
 */
private lateinit var ANDROID_CENTER_FEEDBACK_MS: Number

fun layoutAndroidFullscreenTopBar(session: AndroidPlayerSession, controlsVisible: Boolean): Unit {
	val topBarView = session.topBarView
	val rootContainerForTopBar: ViewGroup? = getRootContainer()
	if (topBarView == null || rootContainerForTopBar == null) {
		return
	}
	val topBarHeight = dp(session, 48)
	val topBarParams = FrameLayout.LayoutParams(-1, topBarHeight)
	topBarParams.gravity = Gravity.TOP
	topBarView.setLayoutParams(topBarParams)
	topBarView.setPadding(0, 0, 0, 0)
	topBarView.setVisibility(if (controlsVisible && isAndroidFullscreenVisual(session)) View.VISIBLE else View.GONE)
	val rootContentWidth = readAndroidFullscreenContentWidth(session, rootContainerForTopBar)
	val contentInset = readAndroidFullscreenContentInset(session)
	val buttonSize = dp(session, 44)
	val topTop = dp(session, 2)
	if (session.backButtonView != null) {
		val backParams = FrameLayout.LayoutParams(buttonSize, buttonSize)
		backParams.leftMargin = Math.round(contentInset).toInt()
		backParams.topMargin = topTop
		session.backButtonView!!.setLayoutParams(backParams)
		session.backButtonView!!.setVisibility(if (session.showBackBtn) View.VISIBLE else View.GONE)
		setAndroidIconButtonVisualSize(session.backButtonView, session, 44, 44, 18, 18)
	}
	// 更多按钮放到顶栏右上角，当前始终隐藏。
	if (session.moreButtonView != null) {
		val moreParams = FrameLayout.LayoutParams(buttonSize, buttonSize)
		// Right-aligns the button inside the inset and clamps at 0, so a narrow root never gives a
		// negative margin.
		val moreLeft = Math.max(0, (rootContentWidth - contentInset) - buttonSize.toFloat())
		moreParams.leftMargin = Math.round(moreLeft).toInt()
		moreParams.topMargin = topTop
		session.moreButtonView!!.setLayoutParams(moreParams)
		session.moreButtonView!!.setVisibility(View.GONE)
		setAndroidIconButtonVisualSize(session.moreButtonView, session, 44, 44, 23, 23)
	}
	// 标题占据剩余宽度，左右两侧为按钮预留位置。
	if (session.titleView != null) {
		session.titleView!!.setText(session.title)
		session.titleView!!.setTextSize(18.0f)
		session.titleView!!.setGravity(Gravity.CENTER_VERTICAL)
		val titleLeft = contentInset + dp(session, 48).toFloat()
		val titleRight = contentInset + dp(session, 60).toFloat()
		// The title keeps 48dp on the left for the back button and 60dp on the right. At density 1
		// with width 800 and inset 0: 800 - 48 - 60 = 692. It never goes below 1 px.
		val titleWidth = Math.max(1, Math.round((rootContentWidth - titleLeft) - titleRight)).toInt()
		val titleParams = FrameLayout.LayoutParams(titleWidth, -1)
		titleParams.leftMargin = Math.round(titleLeft).toInt()
		titleParams.topMargin = 0
		session.titleView!!.setLayoutParams(titleParams)
	}
}

fun layoutAndroidFullscreenControlBar(session: AndroidPlayerSession, controlsVisible: Boolean, state: String, currentTime: Number, duration: Number): Unit {
	val fullscreenControlBarView = session.fullscreenControlBarView
	val rootContainerForFullscreenControl: ViewGroup? = getRootContainer()
	if (fullscreenControlBarView == null || rootContainerForFullscreenControl == null) {
		return
	}
	val rootContentWidth = readAndroidFullscreenContentWidth(session, rootContainerForFullscreenControl)
	val fullscreenControlHeight = dp(session, 96)
	val fullscreenControlParams = FrameLayout.LayoutParams(-1, fullscreenControlHeight)
	fullscreenControlParams.gravity = Gravity.BOTTOM
	fullscreenControlBarView.setLayoutParams(fullscreenControlParams)
	fullscreenControlBarView.setVisibility(if (controlsVisible && isAndroidFullscreenVisual(session)) View.VISIBLE else View.GONE)
	val contentInset = readAndroidFullscreenContentInset(session)
	val buttonSize = dp(session, 44)
	val sideInset = dp(session, 7.5).toFloat()
	val progressLeftInset = contentInset + dp(session, 12).toFloat()
	val progressRightInset = contentInset + dp(session, 12).toFloat()
	// The seek view reaches 7.5dp past each 12dp inset. At density 1 with width 800 and inset 0:
	// 800 - 12 - 12 + 15 = 791 wide.
	val availableWidth = Math.max(1, ((rootContentWidth - progressLeftInset) - progressRightInset) + (2 * sideInset))
	val progressWidth = Math.round(availableWidth).toInt()
	// This is the left shift matching that widening; with inset 0 the view starts at 12 - 7.5 =
	// 4.5.
	val progressLeft = progressLeftInset - sideInset
	val progressTop = dp(session, 10.5).toFloat()
	val progressHeight = dp(session, 30)
	setAndroidFrameChildLayout(session.fullscreenProgressView, progressWidth, progressHeight, progressLeft, progressTop)
	updateAndroidSeekBarProgress(session.fullscreenProgressView, controlsVisible && isAndroidFullscreenVisual(session), session, duration, currentTime)
	val buttonTop = dp(session, 48).toFloat()
	val playButtonLeft = contentInset
	setAndroidFrameChildLayout(session.fullscreenPlayButtonView, buttonSize, buttonSize, playButtonLeft, buttonTop)
	applyAndroidIconButton(session.fullscreenPlayButtonView, session, if (state == "playing") "ic_pause" else "ic_play")
	setAndroidIconButtonVisualSize(session.fullscreenPlayButtonView, session, 44, 44, 22, 23)
	val rightButtonLeft = (rootContentWidth - contentInset) - buttonSize.toFloat()
	val rateWidth = dp(session, 60)
	// Default left edge of the rate button: 16dp gap plus the 60dp rate width left of the
	// fullscreen toggle.
	val timeRight = (rightButtonLeft - dp(session, 16).toFloat()) - rateWidth.toFloat()
	if (session.fullscreenTimeView != null) {
		val durationText = formatAndroidControlTime(currentTime, duration)
		session.fullscreenTimeView!!.setText(durationText)
		session.fullscreenTimeView!!.setTextSize(14.0f)
		val timeLabelOffsetLeft = contentInset + dp(session, 48).toFloat()
		// The time label stops 8dp short of the rate button's default position and is clamped to
		// that width.
		val timeLabelAvailableWidth = (timeRight - timeLabelOffsetLeft) - dp(session, 8).toFloat()
		val durationTextWidth = measureAndroidTextWidth(session.fullscreenTimeView, durationText, session, 96, 4)
		val durationTextDisplayWidth = clampAndroidMeasuredWidth(session, durationTextWidth, timeLabelAvailableWidth, 96)
		setAndroidFrameChildLayout(session.fullscreenTimeView!!, durationTextDisplayWidth, buttonSize, timeLabelOffsetLeft, buttonTop)
	}
	setAndroidFrameChildLayout(session.fullscreenToggleButtonView, buttonSize, buttonSize, rightButtonLeft, buttonTop)
	applyAndroidIconButton(session.fullscreenToggleButtonView, session, "ic_fullscreen_exit")
	setAndroidIconButtonVisualSize(session.fullscreenToggleButtonView, session, 44, 44, 23, 23)
	if (session.fullscreenToggleButtonView != null) {
		session.fullscreenToggleButtonView!!.setVisibility(if (session.showFullscreenBtn) View.VISIBLE else View.GONE)
		session.fullscreenToggleButtonView!!.setEnabled(session.showFullscreenBtn)
		session.fullscreenToggleButtonView!!.setAlpha(1.0f)
	}
	if (session.fullscreenRateButtonView != null) {
		session.fullscreenRateButtonView!!.setText(formatAndroidControlRateText(session.playbackRate))
		session.fullscreenRateButtonView!!.setTextSize(14.0f)
		// The rate button never starts left of inset + 150dp, even when timeRight is smaller on
		// narrow screens.
		setAndroidFrameChildLayout(session.fullscreenRateButtonView!!, rateWidth, buttonSize, Math.max(contentInset + dp(session, 150).toFloat(), timeRight), buttonTop)
	}
}

fun updateAndroidControlOverlay(session: AndroidPlayerSession): Unit {
	val showControls = session.showControls && session.visible && session.controlsVisible && !session.fullscreenTransitioning
	val fullscreenVisual = isAndroidFullscreenVisual(session)
	val state = readPlayerState(session)
	val duration = readDurationSeconds(session.player)
	// An active swipe or progress drag shows its preview time instead of the player position.
	val currentTime = if (session.swiping) session.swipeSeekTime else if (session.progressDragging) session.dragCurrentTime else readCurrentSeconds(session.player)
	if (session.tapLayerView != null) {
		session.tapLayerView!!.setVisibility(if (session.visible) View.VISIBLE else View.GONE)
	}
	if (fullscreenVisual) {
		layoutAndroidFullscreenTopBar(session, showControls)
	} else {
		if (session.topBarView != null) {
			session.topBarView!!.setVisibility(View.GONE)
		}
		if (session.fullscreenControlBarView != null) {
			session.fullscreenControlBarView!!.setVisibility(View.GONE)
		}
	}
	if (session.controlBarView != null) {
		session.controlBarView!!.setVisibility(if (showControls && !fullscreenVisual) View.VISIBLE else View.GONE)
	}
	if (!fullscreenVisual) {
		layoutAndroidNormalControlBar(session, showControls, state, currentTime, duration)
	} else {
		layoutAndroidFullscreenControlBar(session, showControls, state, currentTime, duration)
	}
	// 中心播放键在控制区可见且处于空闲 / 已就绪 / 暂停 / 已结束时显示，或在中心反馈期间显示。
	if (session.centerPlayButtonView != null) {
		val centerPlayContextVisible = session.showCenterPlayBtn
			&& session.visible
			&& !session.fullscreenTransitioning
			&& !session.ratePanelVisible
			&& !session.swiping
			&& !session.progressDragging
			&& (session.centerFeedbackVisible || (showControls && (state == "idle" || state == "ready" || state == "paused" || state == "ended")))
		applyAndroidIconButton(session.centerPlayButtonView, session, if (state == "playing") "ic_pause" else "ic_play")
		setAndroidIconButtonVisualSize(session.centerPlayButtonView, session, 58, 58, 24, 24)
		session.centerPlayButtonView!!.setVisibility(if (centerPlayContextVisible) View.VISIBLE else View.GONE)
	}
	if (session.swipeHintView != null) {
		val hintText = formatAndroidControlTime(session.swipeSeekTime, duration)
		session.swipeHintView!!.setText(hintText)
		// 横滑提示框宽度跟随容器宽度收缩。
		val hintContainerWidth: Number = if (session.containerView != null) session.containerView!!.getWidth().toFloat() else 0.0
		// A container not laid out yet reports width 0, so a fixed 220dp limit is used instead of
		// a 16dp margin each side.
		val hintAvailableWidth: Number = if (hintContainerWidth > 0) hintContainerWidth - dp(session, 32).toFloat() else dp(session, 220).toFloat()
		val hintMeasuredWidth = measureAndroidTextWidth(session.swipeHintView, hintText, session, 144, 32)
		val hintWidth = clampAndroidMeasuredWidth(session, hintMeasuredWidth, hintAvailableWidth, 144)
		setAndroidCenterFrameChildLayout(session.swipeHintView!!, hintWidth, dp(session, 52))
		session.swipeHintView!!.setVisibility(if (session.visible && session.swiping) View.VISIBLE else View.GONE)
	}
	layoutAndroidRatePanel(session)
	// Runs on every refresh; when the auto-hide callback itself refreshes with controls hidden,
	// this clears the timer state.
	ensureAndroidAutoHideIfNeeded(session)
}

fun clearAndroidAutoHideTimer(session: AndroidPlayerSession): Unit {
	// Bumping the sequence invalidates a callback that has already fired or is queued on the main
	// thread, which clearTimeout can no longer stop.
	session.hideControlsTimerSeq += 1
	session.hideControlsTimerActive = false
	// -1 marks "no pending timer"; every path that fires or cancels the timer writes it back.
	if (!numberEquals(session.hideControlsTimer, -1)) {
		clearTimeout(session.hideControlsTimer)
		session.hideControlsTimer = -1
	}
}

fun ensureAndroidAutoHideIfNeeded(session: AndroidPlayerSession): Unit {
	// 播放后若无进一步操作，控制区自动收起；暂停态保持显示给反馈。
	val state = readPlayerState(session)
	val shouldHide = state == "playing"
		&& session.showControls
		&& session.visible
		&& session.controlsVisible
		&& !session.fullscreenTransitioning
		&& !session.progressDragging
		&& !session.swiping
		&& !session.ratePanelVisible
	if (!shouldHide) {
		// While playing with controls shown, dragging, swiping or an open rate panel keeps a
		// running timer alive; the callback rechecks those conditions instead.
		if (state != "playing" || !session.controlsVisible || session.fullscreenTransitioning) {
			clearAndroidAutoHideTimer(session)
		}
		return
	}
	// Every overlay refresh calls this, so an active timer is left alone rather than pushed back;
	// resetAndroidAutoHideIfNeeded clears first to restart the countdown.
	if (session.hideControlsTimerActive) {
		return
	}
	session.hideControlsTimerSeq += 1
	val timerSeq = session.hideControlsTimerSeq
	session.hideControlsTimerActive = true
	session.hideControlsTimer = setTimeout(fun(): Unit {
			runOnMainThread { _ ->
					val currentSession = playerSessionMap.get(session.playerId)
					// The session is looked up again by playerId, so a removed session does
					// nothing, and a stale sequence means the timer was cleared or replaced.
					if (currentSession == null || !numberEquals(currentSession!!.hideControlsTimerSeq, timerSeq)) {
						return@runOnMainThread
					}
					currentSession!!.hideControlsTimer = -1
					currentSession!!.hideControlsTimerActive = false
					// These conditions may have changed during the 3000 ms wait, so they are
					// checked again and the controls stay up if any now holds.
					if (readPlayerState(currentSession!!) != "playing" || currentSession!!.progressDragging || currentSession!!.swiping || currentSession!!.ratePanelVisible) {
						return@runOnMainThread
					}
					currentSession!!.controlsVisible = false
					updateAndroidControlOverlay(currentSession!!)
				}
		}
	, ANDROID_CONTROL_AUTO_HIDE_MS)
}

fun resetAndroidAutoHideIfNeeded(session: AndroidPlayerSession): Unit {
	clearAndroidAutoHideTimer(session)
	ensureAndroidAutoHideIfNeeded(session)
}

fun showAndroidControls(session: AndroidPlayerSession): Unit {
	session.controlsVisible = true
	updateAndroidControlOverlay(session)
	resetAndroidAutoHideIfNeeded(session)
}

fun toggleAndroidControls(session: AndroidPlayerSession): Unit {
	// A tap while the rate panel is open only closes the panel and leaves the controls visibility
	// as it was.
	if (session.ratePanelVisible) {
		closeAndroidRatePanel(session)
		return
	}
	session.controlsVisible = !session.controlsVisible
	updateAndroidControlOverlay(session)
	if (session.controlsVisible) {
		resetAndroidAutoHideIfNeeded(session)
		return
	}
	clearAndroidAutoHideTimer(session)
}

fun clearAndroidCenterFeedbackTimer(session: AndroidPlayerSession): Unit {
	session.centerFeedbackTimerSeq += 1
	if (!numberEquals(session.centerFeedbackTimer, -1)) {
		clearTimeout(session.centerFeedbackTimer)
		session.centerFeedbackTimer = -1
	}
}

fun showAndroidCenterFeedback(session: AndroidPlayerSession): Unit {
	session.centerFeedbackVisible = true
	// centerFeedbackVisible is set before this refresh so the centre button shows even when the
	// controls are hidden.
	clearAndroidCenterFeedbackTimer(session)
	updateAndroidControlOverlay(session)
	session.centerFeedbackTimerSeq += 1
	val timerSeq = session.centerFeedbackTimerSeq
	session.centerFeedbackTimer = setTimeout(fun(): Unit {
			runOnMainThread { _ ->
					val currentSession = playerSessionMap.get(session.playerId)
					// A newer feedback call or a clear changes the sequence, so only the latest
					// timer hides the feedback.
					if (currentSession == null || !numberEquals(currentSession!!.centerFeedbackTimerSeq, timerSeq)) {
						return@runOnMainThread
					}
					currentSession!!.centerFeedbackTimer = -1
					currentSession!!.centerFeedbackVisible = false
					updateAndroidControlOverlay(currentSession!!)
				}
		}
	, ANDROID_CENTER_FEEDBACK_MS)
}

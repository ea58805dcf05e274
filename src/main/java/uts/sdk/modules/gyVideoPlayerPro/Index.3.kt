package uts.sdk.modules.gyVideoPlayerPro

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times

private val playerSessionMap = Map<String, AndroidPlayerSession>()
fun ensureAndroidFullscreenControlOverlay(session: AndroidPlayerSession, container: FrameLayout) {
	// Without an activity nothing is created, and all session views stay null.
	val activity = UTSAndroid.getUniActivity() ?: return
	// Creation happens only once per session, so repeated calls add no duplicate views.
	if (session.fullscreenControlBarView != null) {
		return
	}
	val overlay = FrameLayout(activity)
	setAndroidDrawableBackgroundOrColor(overlay, "android_fullscreen_bottom_gradient", Color.argb(140, 0, 0, 0))
	// The overlay starts hidden until fullscreen state shows it.
	overlay.visibility = View.GONE
	session.fullscreenControlBarView = overlay
	val gradientParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(session, 96))
	gradientParams.gravity = Gravity.BOTTOM
	container.addView(overlay, gradientParams)
	val progress = SeekBar(activity)
	// The 1000 maximum must match the per-mille mapping in updateAndroidSeekBarProgress.
	progress.max = 1000
	progress.setPadding(0, 0, 0, 0)
	progress.setOnSeekBarChangeListener(AndroidProgressSeekListener(session.playerId))
	progress.setOnTouchListener(AndroidProgressTouchGateListener(session.playerId))
	styleAndroidFullscreenProgressView(progress, session)
	session.fullscreenProgressView = progress
	overlay.addView(progress)
	val fullscreenPlayButton = createAndroidIconButton(session, "toggle-play", "ic_play")
	if (fullscreenPlayButton != null) {
		session.fullscreenPlayButtonView = fullscreenPlayButton
		overlay.addView(fullscreenPlayButton)
	}
	val currentTime = TextView(activity)
	currentTime.setTextColor(android.graphics.Color.WHITE)
	currentTime.textSize = 14.toFloat()
	currentTime.gravity = Gravity.CENTER_VERTICAL
	currentTime.setSingleLine(true)
	currentTime.setPadding(0, 0, 0, 0)
	session.fullscreenTimeView = currentTime
	overlay.addView(currentTime)
	val fullscreenRateButton = TextView(activity)
	fullscreenRateButton.text = formatAndroidControlRateText(session.playbackRate)
	fullscreenRateButton.setTextColor(android.graphics.Color.WHITE)
	fullscreenRateButton.textSize = 14.toFloat()
	fullscreenRateButton.gravity = Gravity.CENTER
	fullscreenRateButton.setSingleLine(true)
	fullscreenRateButton.setPadding(0, 0, 0, 0)
	fullscreenRateButton.setOnClickListener(AndroidControlClickListener(session.playerId, "rate"))
	session.fullscreenRateButtonView = fullscreenRateButton
	overlay.addView(fullscreenRateButton)
	val fullscreenToggleButton = createAndroidIconButton(session, "fullscreen", "ic_fullscreen_exit")
	if (fullscreenToggleButton != null) {
		session.fullscreenToggleButtonView = fullscreenToggleButton
		overlay.addView(fullscreenToggleButton)
	}
}
fun ensureAndroidControlOverlay(session: AndroidPlayerSession, container: FrameLayout) {
	val activity = UTSAndroid.getUniActivity() ?: return
	// Each layer is created only when missing, so this can be called on every refresh.
	if (session.tapLayerView == null) {
		val tapLayer = FrameLayout(activity)
		tapLayer.setBackgroundColor(android.graphics.Color.TRANSPARENT)
		tapLayer.isClickable = true
		tapLayer.setOnTouchListener(AndroidOverlayTouchListener(session.playerId))
		session.tapLayerView = tapLayer
		container.addView(tapLayer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
	}
	if (session.topBarView == null) {
		val topBar = FrameLayout(activity)
		setAndroidDrawableBackgroundOrColor(topBar, "android_fullscreen_top_gradient", Color.argb(128, 0, 0, 0))
		topBar.setPadding(dp(session, 6), 0, dp(session, 6), 0)
		session.topBarView = topBar
		val backButton = createAndroidIconButton(session, "back", "ic_back")
		if (backButton != null) {
			session.backButtonView = backButton
			val backParams = FrameLayout.LayoutParams(dp(session, 44), dp(session, 44))
			backParams.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
			topBar.addView(backButton, backParams)
		}
		val moreButton = createAndroidIconButton(session, "more", "ic_more")
		if (moreButton != null) {
			session.moreButtonView = moreButton
			val moreParams = FrameLayout.LayoutParams(dp(session, 44), dp(session, 44))
			moreParams.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
			topBar.addView(moreButton, moreParams)
		}
		val titleView = TextView(activity)
		titleView.setTextColor(android.graphics.Color.WHITE)
		titleView.textSize = 15.toFloat()
		titleView.gravity = Gravity.CENTER_VERTICAL
		titleView.setSingleLine(true)
		titleView.ellipsize = TextUtils.TruncateAt.END
		session.titleView = titleView
		val titleParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		titleParams.leftMargin = dp(session, 50)
		titleParams.rightMargin = dp(session, 50)
		topBar.addView(titleView, titleParams)
		val topParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(session, 44))
		topParams.gravity = Gravity.TOP
		container.addView(topBar, topParams)
	}
	if (session.controlBarView == null) {
		val controlBar = FrameLayout(activity)
		setAndroidDrawableBackgroundOrColor(controlBar, "android_normal_bottom_gradient", Color.argb(173, 0, 0, 0))
		controlBar.setPadding(0, 0, 0, 0)
		session.controlBarView = controlBar
		val progress = SeekBar(activity)
		// The 1000 maximum must match the per-mille mapping in updateAndroidSeekBarProgress.
		progress.max = 1000
		progress.setPadding(0, 0, 0, 0)
		progress.setOnSeekBarChangeListener(AndroidProgressSeekListener(session.playerId))
		progress.setOnTouchListener(AndroidProgressTouchGateListener(session.playerId))
		styleAndroidNormalProgressView(progress, session)
		session.progressView = progress
		controlBar.addView(progress)
		val playButton = createAndroidIconButton(session, "toggle-play", "ic_play")
		if (playButton != null) {
			session.playButtonView = playButton
			controlBar.addView(playButton)
		}
		val currentTime = TextView(activity)
		currentTime.setTextColor(android.graphics.Color.WHITE)
		currentTime.textSize = 14.toFloat()
		currentTime.gravity = Gravity.CENTER_VERTICAL
		currentTime.setSingleLine(true)
		currentTime.setPadding(0, 0, 0, 0)
		session.currentTimeView = currentTime
		controlBar.addView(currentTime)
		val rateButton = TextView(activity)
		rateButton.setTextColor(android.graphics.Color.WHITE)
		rateButton.textSize = 14.toFloat()
		rateButton.gravity = Gravity.CENTER
		rateButton.setSingleLine(true)
		rateButton.setPadding(0, 0, 0, 0)
		rateButton.setOnClickListener(AndroidControlClickListener(session.playerId, "rate"))
		session.rateButtonView = rateButton
		controlBar.addView(rateButton)
		val fullscreenButton = createAndroidIconButton(session, "fullscreen", "ic_fullscreen")
		if (fullscreenButton != null) {
			session.fullscreenButtonView = fullscreenButton
			controlBar.addView(fullscreenButton)
		}
		val bottomParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(session, 92))
		bottomParams.gravity = Gravity.BOTTOM
		container.addView(controlBar, bottomParams)
		console.log("[GY-Android][UTS] create media3 controls id=" + session.playerId)
	}
	// Called after the normal control bar is added, so the fullscreen overlay lies above it in the
	// container.
	ensureAndroidFullscreenControlOverlay(session, container)
	if (session.centerPlayButtonView == null) {
		val centerPlayButton = createAndroidIconButton(session, "play", "ic_play")
		if (centerPlayButton != null) {
			// A radius of 29 is half the 58 button size, giving a round background.
			centerPlayButton.background = makeAndroidRoundedDrawable(Color.argb(112, 0, 0, 0), 29, session)
			session.centerPlayButtonView = centerPlayButton
			val centerParams = FrameLayout.LayoutParams(dp(session, 58), dp(session, 58))
			centerParams.gravity = Gravity.CENTER
			container.addView(centerPlayButton, centerParams)
		}
	}
	if (session.swipeHintView == null) {
		val swipeHint = TextView(activity)
		swipeHint.setTextColor(android.graphics.Color.WHITE)
		swipeHint.textSize = 20.toFloat()
		swipeHint.gravity = Gravity.CENTER
		swipeHint.setSingleLine(true)
		swipeHint.background = makeAndroidRoundedDrawable(Color.argb(204, 0, 0, 0), 8, session)
		swipeHint.visibility = View.GONE
		session.swipeHintView = swipeHint
		val hintParams = FrameLayout.LayoutParams(dp(session, 144), dp(session, 52))
		hintParams.gravity = Gravity.CENTER
		container.addView(swipeHint, hintParams)
	}
	// Keep the overlay layers stacked in a fixed order above the player surface
	if (session.tapLayerView != null) {
		// bringToFront puts each view on top, so this call order leaves the swipe hint highest and
		// the tap layer lowest among these views.
		session.tapLayerView!!.bringToFront()
	}
	if (session.topBarView != null) {
		session.topBarView!!.bringToFront()
	}
	if (session.controlBarView != null) {
		session.controlBarView!!.bringToFront()
	}
	if (session.fullscreenControlBarView != null) {
		session.fullscreenControlBarView!!.bringToFront()
	}
	if (session.centerPlayButtonView != null) {
		session.centerPlayButtonView!!.bringToFront()
	}
	if (session.swipeHintView != null) {
		session.swipeHintView!!.bringToFront()
	}
	// Applies the current state right away, so newly created controls do not show defaults.
	updateAndroidControlOverlay(session)
}
fun updateAndroidSeekBarProgress(seekBar: SeekBar?, controlsVisible: Boolean, session: AndroidPlayerSession, duration: Number, currentTime: Number) {
	if (seekBar == null) {
		return
	}
	// The bar is disabled while controls are hidden, when progress gestures are off, or before a
	// positive duration is known.
	seekBar.isEnabled = controlsVisible && session.enableProgressGesture && (duration > 0)
	// While the user drags, the thumb is left where the finger put it. The enabled state above is
	// still refreshed.
	if (session.progressDragging) {
		return
	}
	// Maps playback to the 0..1000 seek range, clamped to 0..1. For example, 30 s of 120 s gives
	// 0.25 * 1000 = 250. A zero or negative duration gives 0.
	seekBar.progress = if (duration > 0) Math.round(((Math.min(1, Math.max(0, currentTime / duration))) * 1000)).toInt() else 0
}
/**
 * Width source order: the measured container, then normalRect, then lastRect. If none is positive
 * it returns 0, which callers treat as not yet measurable.
 */
fun readAndroidNormalControlWidth(session: AndroidPlayerSession, container: FrameLayout): Number {
	if (container.width.toFloat() > 0) {
		return container.width.toFloat()
	}
	if (session.normalRect.width > 0) {
		return session.normalRect.width
	}
	if (session.lastRect.width > 0) {
		return session.lastRect.width
	}
	return 0
}
// Retries the overlay layout shortly after, once the container may have been measured
fun requestAndroidNormalControlRelayout(session: AndroidPlayerSession) {
	// Requests are coalesced, so only one retry is pending per session at a time.
	if (session.normalControlRelayoutPending) {
		return
	}
	session.normalControlRelayoutPending = true
	val targetId = session.playerId
	// The sequence is captured so a retry that fires after the session's seq has changed does
	// nothing.
	val seq = session.seq
	setTimeout(fun() {
		runOnMainThread(fun(_: Any?) {
			// The session may have been removed from the map during the delay. In that case the
			// retry is dropped.
			val currentSession = playerSessionMap.get(targetId) as?AndroidPlayerSession ?: return
			// The flag is cleared before the seq check, so a stale retry does not block later
			// requests.
			currentSession.normalControlRelayoutPending = false
			if (!numberEquals(currentSession.seq, seq)) {
				return
			}
			if (isAndroidFullscreenVisual(currentSession)) {
				return
			}
			updateAndroidControlOverlay(currentSession)
		})
	}, 16)
}
fun layoutAndroidNormalControlBar(session: AndroidPlayerSession, controlsVisible: Boolean, state: String, currentTime: Number, duration: Number) {
	val controlBar = session.controlBarView ?: return
	val container = session.containerView ?: return
	val heightPx = dp(session, 92)
	val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
	params.gravity = Gravity.BOTTOM
	controlBar.layoutParams = params
	val fullscreenVisual = isAndroidFullscreenVisual(session)
	// The normal bar is hidden during fullscreen visuals, where the fullscreen overlay is used
	// instead.
	val shouldDisplay = controlsVisible && !fullscreenVisual
	val width = readAndroidNormalControlWidth(session, container)
	// With no usable width the bar stays hidden. A retry is scheduled only when it should actually
	// be shown.
	if (width <= 0) {
		controlBar.visibility = View.GONE
		if (shouldDisplay) {
			requestAndroidNormalControlRelayout(session)
		}
		return
	}
	// A real width is now known, so any pending retry is no longer needed to unblock the layout.
	session.normalControlRelayoutPending = false
	controlBar.visibility = if (shouldDisplay) View.VISIBLE else View.GONE
	val inset = dp(session, 12).toFloat()
	val progressHorizontalPadding = dp(session, 6).toFloat()
	// The seek bar extends past the inset by its own padding on each side, so the track lines up
	// with the inset. At density 1 with width 360: 360 - 24 + 12 = 348 wide, placed at x = 6. The
	// width is never below 1.
	val progressWidth = Math.max(1, width - inset * 2 + progressHorizontalPadding * 2)
	val progressHeight = dp(session, 28)
	setAndroidFrameChildLayout(session.progressView, Math.round(progressWidth).toInt(), progressHeight, inset - progressHorizontalPadding, dp(session, 12).toFloat())
	updateAndroidSeekBarProgress(session.progressView, controlsVisible && !fullscreenVisual, session, duration, currentTime)
	val rowButtonSize = dp(session, 42)
	val rowTop = dp(session, 38).toFloat()
	setAndroidFrameChildLayout(session.playButtonView, rowButtonSize, rowButtonSize, 0, rowTop)
	applyAndroidIconButton(session.playButtonView, session, if (state == "playing") "ic_pause" else "ic_play")
	setAndroidIconButtonVisualSize(session.playButtonView, session, 42, 42, 23, 23)
	if (session.currentTimeView != null) {
		val timeText = formatAndroidControlTime(currentTime, duration)
		session.currentTimeView!!.text = timeText
		session.currentTimeView!!.textSize = 14.toFloat()
		val showFullscreenButton = session.showFullscreenBtn
		val rateX = Math.max(0, width - inset - rowButtonSize.toFloat())
		val rateWidth = dp(session, 60)
		// This repeats the rate button placement used further down, so the time text stops 8dp
		// short of it.
		val rateReservedLeft = if (showFullscreenButton) rateX - dp(session, 8).toFloat() - rateWidth.toFloat() else width - inset - rateWidth.toFloat()
		val timeX = dp(session, 41).toFloat()
		// The measured time text width is capped by the room left between the time start and the
		// rate button.
		val timeWidth = clampAndroidMeasuredWidth(session, measureAndroidTextWidth(session.currentTimeView, timeText, session, 96, 4), rateReservedLeft - timeX - dp(session, 8).toFloat(), 96)
		setAndroidFrameChildLayout(session.currentTimeView, timeWidth, rowButtonSize, timeX, rowTop)
	}
	val showFullscreenButton = session.showFullscreenBtn
	val fullscreenX = Math.max(0, width - inset - rowButtonSize.toFloat())
	setAndroidFrameChildLayout(session.fullscreenButtonView, rowButtonSize, rowButtonSize, fullscreenX, rowTop)
	applyAndroidIconButton(session.fullscreenButtonView, session, "ic_fullscreen")
	setAndroidIconButtonVisualSize(session.fullscreenButtonView, session, 42, 42, 23, 23)
	if (session.fullscreenButtonView != null) {
		// A disabled fullscreen button stays visible but is dimmed and not clickable.
		session.fullscreenButtonView!!.visibility = if (showFullscreenButton) View.VISIBLE else View.GONE
		session.fullscreenButtonView!!.isEnabled = showFullscreenButton && !session.fullscreenDisabled
		session.fullscreenButtonView!!.alpha = if (session.fullscreenDisabled) 0.45.toFloat() else 1.toFloat()
	}
	if (session.rateButtonView != null) {
		session.rateButtonView!!.text = formatAndroidControlRateText(session.playbackRate)
		session.rateButtonView!!.textSize = 14.toFloat()
		val rateWidth = dp(session, 60)
		var estimatedCurrentTimeWidth = dp(session, 96) + dp(session, 41).toFloat()
		if (session.currentTimeView != null) {
			// The time view's current layout width is preferred over the fixed 96dp estimate.
			estimatedCurrentTimeWidth = dp(session, 41).toFloat() + session.currentTimeView!!.layoutParams.width.toFloat()
		}
		// The rate button sits 8dp left of the fullscreen button. Without that button it is
		// right-aligned at the inset.
		val rateLeft = if (showFullscreenButton) fullscreenX - dp(session, 8).toFloat() - rateWidth.toFloat() else width - inset - rateWidth.toFloat()
		val minimumRateLeft = estimatedCurrentTimeWidth + dp(session, 8)
		// The rate button is never placed before the time text end plus 8dp, and never past the
		// right inset. At density 1 with width 360 and time width 80: min(288, max(129, 238)) =
		// 238.
		val finalRateLeft = Math.min(Math.max(0, width - inset - rateWidth.toFloat()), Math.max(minimumRateLeft, rateLeft))
		setAndroidFrameChildLayout(session.rateButtonView, rateWidth, rowButtonSize, finalRateLeft, rowTop)
	}
}

@file:JvmName("IndexKt")

package uts.sdk.modules.gyVideoPlayerPro

import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString

private val playerSessionMap: Map<String, AndroidPlayerSession> = Map()
private val ANDROID_TABLET_AUTO_FULLSCREEN_ENABLED: Boolean = false
private val ANDROID_AUTO_ORIENTATION_STABLE_MS: Number = 90
private val ANDROID_AUTO_ORIENTATION_COOLDOWN_MS: Number = 260

internal fun startAndroidAutoOrientationMonitor(session: AndroidPlayerSession) {
	if (!ANDROID_TABLET_AUTO_FULLSCREEN_ENABLED) {
		return
	}
	if (!session.autoFullscreenEnabled) {
		return
	}
	if (!isAndroidLargeScreen()) {
		return
	}
	// Keep one listener per session.
	if (session.autoOrientationListener != null) {
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return
	}
	val listener = AndroidPlayerOrientationListener(activity, session.playerId)
	// The listener is not stored when it cannot detect orientation, so a later call may try again.
	if (!listener.canDetectOrientation()) {
		console.warn("[GY-Android][UTS] auto fullscreen orientation unavailable, id=" + session.playerId)
		listener.disable()
		return
	}
	session.autoOrientationListener = listener
	listener.enable()
	console.log("[GY-Android][UTS] auto fullscreen monitor started, id=" + session.playerId + " smallestScreenWidthDp=" + readAndroidSmallestScreenWidthDp().toString(10))
}

internal fun maybeApplyAndroidAutoFullscreen(session: AndroidPlayerSession, reason: String) {
	if (!session.autoFullscreenEnabled) {
		return
	}
	if (!session.visible) {
		return
	}
	if (!isAndroidLargeScreen()) {
		return
	}
	val now = readAndroidNowMs()
	// Both enter and exit stamp autoLastActionAtMs, so nothing happens within 260 ms of the last
	// automatic action.
	if ((now - session.autoLastActionAtMs) < ANDROID_AUTO_ORIENTATION_COOLDOWN_MS) {
		return
	}
	if (session.autoPhysicalOrientation == "portrait") {
		// Portrait clears the suppression, so the next confirmed landscape may enter fullscreen
		// again.
		session.autoReentrySuppressed = false
		// Only fullscreen entered by the sensor is left on portrait. A session that is inline or
		// already exiting is skipped.
		if (session.fullscreenEntryOrigin == "sensor" && session.fullscreenPhase != "inline" && session.fullscreenPhase != "exiting-system") {
			session.autoLastActionAtMs = now
			console.log("[GY-Android][UTS] auto fullscreen exit, id=" + session.playerId + " reason=" + reason)
			exitAndroidFullScreenWithOrigin(session.playerId, "sensor")
		}
		return
	}
	if (session.autoPhysicalOrientation != "landscape") {
		return
	}
	if (session.autoReentrySuppressed) {
		return
	}
	if (session.fullscreenDisabled) {
		return
	}
	if (isAndroidAutoFullscreenMultiWindowBlocked()) {
		return
	}
	// Enter only from a settled inline state, and only with a container and a source to show.
	if (session.fullscreenPhase != "inline" || session.isFullscreen) {
		return
	}
	if (session.containerView == null || session.currentSrc.length == 0) {
		return
	}
	session.autoLastActionAtMs = now
	console.log("[GY-Android][UTS] auto fullscreen enter, id=" + session.playerId + " reason=" + reason)
	requestAndroidFullScreenWithOrigin(session.playerId, "sensor")
}

internal fun handleAndroidPhysicalOrientationChanged(playerId: String, orientation: Number) {
	val session = playerSessionMap[normalizePlayerId(playerId)] ?: return
	if (!session.autoFullscreenEnabled) {
		return
	}
	val axis = classifyAndroidOrientationAxis(orientation)
	// An unclassifiable reading clears the candidate, so the stable interval restarts from the
	// next valid reading.
	if (axis == "") {
		session.autoOrientationCandidate = ""
		session.autoOrientationCandidateStartedAtMs = 0
		return
	}
	// First reading: infer whether the device's natural axis is landscape from the current display orientation
	if (!session.autoNaturalLandscapeKnown) {
		val displayOrientation = readAndroidDisplayWindowOrientation()
		// Calibration needs the display orientation. Without it, return and leave the candidate
		// unchanged so a later reading can retry.
		if (displayOrientation == "") {
			return
		}
		// A reading on the natural axis while the display is landscape means the natural axis is
		// landscape. A reading on the other axis while the display is not landscape means the
		// same.
		session.autoNaturalLandscape = if (axis == "natural-axis") {
			displayOrientation == "landscape"
		} else {
			displayOrientation != "landscape"
		}
		session.autoNaturalLandscapeKnown = true
		console.log("[GY-Android][UTS] auto fullscreen orientation calibrated, id=" + session.playerId + " axis=" + axis + " display=" + displayOrientation + " naturalLandscape=" + session.autoNaturalLandscape)
	}
	// A reading on the natural axis means portrait unless the natural axis is landscape; the other
	// axis is the reverse. With autoNaturalLandscape true, "natural-axis" yields "landscape".
	val orientationName = if (if (axis == "natural-axis") !session.autoNaturalLandscape else session.autoNaturalLandscape) {
		"portrait"
	} else {
		"landscape"
	}
	val now = readAndroidNowMs()
	// A new orientation is only confirmed after it has stayed the same for the stable interval
	if (session.autoOrientationCandidate != orientationName) {
		session.autoOrientationCandidate = orientationName
		session.autoOrientationCandidateStartedAtMs = now
		return
	}
	// The candidate must hold for ANDROID_AUTO_ORIENTATION_STABLE_MS. With a first reading at 1000
	// ms, a reading at 1050 waits and one at 1095 confirms.
	if ((now - session.autoOrientationCandidateStartedAtMs) < ANDROID_AUTO_ORIENTATION_STABLE_MS) {
		return
	}
	// A repeated confirmation of the same orientation does not act again.
	if (session.autoPhysicalOrientation == orientationName) {
		return
	}
	session.autoPhysicalOrientation = orientationName
	console.log("[GY-Android][UTS] auto fullscreen physical orientation confirmed, id=" + session.playerId + " orientation=" + orientationName + " sensor=" + orientation.toString(10))
	maybeApplyAndroidAutoFullscreen(session, "orientation-confirmed")
}

fun requestAndroidSensorLandscape(session: AndroidPlayerSession): Boolean {
	val activity = UTSAndroid.getUniActivity() ?: return false
	try {
		activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
		console.log("[GY-Android][UTS] fullscreen orientation requested, id=" + session.playerId + " requested=" + ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
		return true
	} catch (error: Throwable) {
		console.error("[GY-Android][UTS] fullscreen orientation request failed, id=" + session.playerId + " error=" + error)
		return false
	}
}

fun restoreAndroidRequestedOrientation(session: AndroidPlayerSession, reason: String) {
	if (!session.previousRequestedOrientationCaptured) {
		return
	}
	val activity = UTSAndroid.getUniActivity() ?: return
	try {
		activity.requestedOrientation = Math.round(session.previousRequestedOrientation).toInt()
		console.log("[GY-Android][UTS] fullscreen orientation restored, id=" + session.playerId + " requested=" + session.previousRequestedOrientation.toString(10) + " reason=" + reason)
	} catch (error: Throwable) {
		console.error("[GY-Android][UTS] fullscreen orientation restore failed, id=" + session.playerId + " reason=" + reason + " error=" + error)
	}
}

fun requestAndroidPreviousVisualOrientation(session: AndroidPlayerSession) {
	if (!session.previousRequestedOrientationCaptured) {
		return
	}
	val activity = UTSAndroid.getUniActivity() ?: return
	// Only when previousAppOrientation is 1 is user portrait requested. Otherwise, or if that
	// request throws, the captured orientation is restored.
	if (!numberEquals(session.previousAppOrientation, 1)) {
		restoreAndroidRequestedOrientation(session, "exit-request")
		return
	}
	try {
		activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
		console.log("[GY-Android][UTS] fullscreen visual orientation requested, id=" + session.playerId + " requested=" + ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT + " previousRequested=" + session.previousRequestedOrientation.toString(10))
	} catch (error: Throwable) {
		console.error("[GY-Android][UTS] fullscreen visual orientation request failed, id=" + session.playerId + " error=" + error)
		restoreAndroidRequestedOrientation(session, "exit-request-fallback")
	}
}

fun createContainerLayoutParams(rect: AndroidPlayerRect): FrameLayout.LayoutParams {
	// Size is at least 1 px. Margins are rounded to whole pixels.
	val params = FrameLayout.LayoutParams(Math.max(1, Math.round(rect.width)).toInt(), Math.max(1, Math.round(rect.height)).toInt())
	params.leftMargin = Math.round(rect.left).toInt()
	params.topMargin = Math.round(rect.top).toInt()
	return params
}

fun readAndroidRootWidth(rootContainer: ViewGroup?): Number {
	if (rootContainer != null) {
		return rootContainer.getWidth().toFloat()
	}
	return 0
}

fun readAndroidRootHeight(rootContainer: ViewGroup?): Number {
	if (rootContainer != null) {
		return rootContainer.getHeight().toFloat()
	}
	return 0
}

fun readAndroidFullscreenLogicalWidth(rootContainer: ViewGroup?): Number {
	// The longer root side is the fullscreen width. A 1080x2340 root gives 2340x1080.
	return Math.max(readAndroidRootWidth(rootContainer), readAndroidRootHeight(rootContainer))
}

fun readAndroidFullscreenLogicalHeight(rootContainer: ViewGroup?): Number {
	return Math.min(readAndroidRootWidth(rootContainer), readAndroidRootHeight(rootContainer))
}

fun isAndroidSystemLandscapeStrategy(session: AndroidPlayerSession): Boolean {
	return session.fullscreenStrategy == "system-landscape-large-screen"
}

fun readAndroidFullscreenContentWidth(session: AndroidPlayerSession, rootContainer: ViewGroup?): Number {
	// This strategy uses the root size as it is, with no swap of sides.
	if (isAndroidSystemLandscapeStrategy(session)) {
		return readAndroidRootWidth(rootContainer)
	}
	return readAndroidFullscreenLogicalWidth(rootContainer)
}

fun readAndroidFullscreenContentHeight(session: AndroidPlayerSession, rootContainer: ViewGroup?): Number {
	if (isAndroidSystemLandscapeStrategy(session)) {
		return readAndroidRootHeight(rootContainer)
	}
	return readAndroidFullscreenLogicalHeight(rootContainer)
}

fun createFullscreenLayoutParams(session: AndroidPlayerSession, rootContainer: ViewGroup): FrameLayout.LayoutParams {
	val rootWidth = readAndroidRootWidth(rootContainer)
	val rootHeight = readAndroidRootHeight(rootContainer)
	val contentWidth = Math.max(1, readAndroidFullscreenContentWidth(session, rootContainer))
	val contentHeight = Math.max(1, readAndroidFullscreenContentHeight(session, rootContainer))
	val params = FrameLayout.LayoutParams(Math.round(contentWidth).toInt(), Math.round(contentHeight).toInt())
	// Centre the content in the root. With a 1080x2340 root and 2340x1080 content, the margins are
	// left -630 and top 630. Rotating 90 degrees about the centre then covers the root.
	params.leftMargin = Math.round((rootWidth - contentWidth) / 2.0).toInt()
	params.topMargin = Math.round((rootHeight - contentHeight) / 2.0).toInt()
	return params
}

fun applyAndroidRootFullscreenClip(rootContainer: ViewGroup, fullScreen: Boolean) {
	// Clipping is off in fullscreen so the oversized or rotated container is not cut at the root
	// edges.
	rootContainer.setClipChildren(!fullScreen)
	rootContainer.setClipToPadding(!fullScreen)
}

fun applyAndroidFullscreenVisualTransform(session: AndroidPlayerSession, container: FrameLayout, rootContainer: ViewGroup, fullScreen: Boolean) {
	if (!fullScreen) {
		// Reset pivot and rotation so the inline layout is not left rotated.
		container.setPivotX(0.0f)
		container.setPivotY(0.0f)
		container.setRotation(0.0f)
		return
	}
	val layoutWidth = Math.max(1, readAndroidFullscreenContentWidth(session, rootContainer))
	val layoutHeight = Math.max(1, readAndroidFullscreenContentHeight(session, rootContainer))
	container.setPivotX((layoutWidth / 2.0).toFloat())
	container.setPivotY((layoutHeight / 2.0).toFloat())
	// A portrait root is rotated by 90 degrees unless the system switches to landscape itself
	val shouldRotate = if (isAndroidSystemLandscapeStrategy(session)) {
		false
	} else {
		// Rotate only when the root is taller than it is wide.
		readAndroidRootHeight(rootContainer) > readAndroidRootWidth(rootContainer)
	}
	container.setRotation(if (shouldRotate) 90.0f else 0.0f)
}

fun hasUsableRect(rect: AndroidPlayerRect): Boolean {
	return rect.width > 0 && rect.height > 0
}

fun readRootContainerRect(rootContainer: ViewGroup?): AndroidPlayerRect {
	if (rootContainer == null) {
		return AndroidPlayerRect()
	}
	val rootWidth = rootContainer.getWidth().toFloat()
	val rootHeight = rootContainer.getHeight().toFloat()
	// A root that has not been laid out yet (zero size) gives an empty rect.
	if (rootWidth <= 0 || rootHeight <= 0) {
		return AndroidPlayerRect()
	}
	return AndroidPlayerRect(0, 0, rootWidth, rootHeight)
}

/**
 * Both rects must have a positive size. Each difference may equal the tolerance.
 */
internal fun isRectClose(left: AndroidPlayerRect, right: AndroidPlayerRect, tolerance: Number): Boolean {
	if (!hasUsableRect(left)) {
		return false
	}
	if (!hasUsableRect(right)) {
		return false
	}
	if (Math.abs(left.top - right.top) > tolerance) {
		return false
	}
	if (Math.abs(left.left - right.left) > tolerance) {
		return false
	}
	if (Math.abs(left.width - right.width) > tolerance) {
		return false
	}
	return Math.abs(left.height - right.height) <= tolerance
}

fun createTextureLayoutParams(session: AndroidPlayerSession, parentWidth: Number, parentHeight: Number): FrameLayout.LayoutParams {
	val videoWidth = readVideoWidth(session.player)
	val videoHeight = readVideoHeight(session.player)
	// The system fallback always uses "contain", whatever objectFit is set.
	val objectFit = if (session.fullscreenSystemFallback) {
		"contain"
	} else {
		session.objectFit
	}
	// With "fill", or with an unknown video size, the texture matches its parent (-1) and is
	// centred.
	if (objectFit == "fill" || videoWidth <= 0 || videoHeight <= 0) {
		val params = FrameLayout.LayoutParams(-1, -1)
		params.gravity = Gravity.CENTER
		return params
	}
	val videoRatio = videoWidth / videoHeight
	val parentRatio = parentWidth / parentHeight
	var targetWidth = parentWidth
	var targetHeight = parentHeight
	if (objectFit == "cover") {
		// Cover: for a 1000x500 parent and 16:9 video (ratio about 1.778), the height becomes
		// 1000/1.778 ≈ 563. The result overflows and is centred.
		if (parentRatio > videoRatio) {
			targetHeight = parentWidth / videoRatio
		} else {
			targetWidth = parentHeight * videoRatio
		}
	} else {
		// Contain: the same 1000x500 parent gets a width of 500*1.778 ≈ 889.
		if (parentRatio > videoRatio) {
			targetWidth = parentHeight * videoRatio
		} else {
			targetHeight = parentWidth / videoRatio
		}
	}
	val params = FrameLayout.LayoutParams(Math.max(1, Math.round(targetWidth)).toInt(), Math.max(1, Math.round(targetHeight)).toInt())
	params.gravity = Gravity.CENTER
	return params
}

fun updateAndroidTextureLayout(session: AndroidPlayerSession, textureView: TextureView, rootContainer: ViewGroup, useFullscreenLayout: Boolean, rect: AndroidPlayerRect) {
	val width = if (useFullscreenLayout) {
		readAndroidFullscreenContentWidth(session, rootContainer)
	} else {
		rect.width
	}
	val height = if (useFullscreenLayout) {
		readAndroidFullscreenContentHeight(session, rootContainer)
	} else {
		rect.height
	}
	// A zero fullscreen size, as from an unlaid root, falls back to the inline rect size.
	textureView.setLayoutParams(createTextureLayoutParams(session, if (width > 0) width else rect.width, if (height > 0) height else rect.height))
}

fun refreshAndroidTextureLayout(session: AndroidPlayerSession) {
	// Layout is not refreshed while a fullscreen transition is running.
	if (session.fullscreenTransitioning) {
		return
	}
	val rootContainer = getRootContainer()
	val textureView = session.textureView
	if (rootContainer == null || textureView == null) {
		return
	}
	updateAndroidTextureLayout(session, textureView, rootContainer, session.isFullscreen, session.lastRect)
}

fun dp(session: AndroidPlayerSession, value: Number): Int {
	return toPx(value, session.density, 1)
}

fun isAndroidSeekBarThumbTouch(seekBar: SeekBar, session: AndroidPlayerSession, touchX: Number): Boolean {
	if (!session.enableProgressGesture) {
		return false
	}
	if (!seekBar.isEnabled()) {
		return false
	}
	val width = seekBar.getWidth().toDouble()
	val max = seekBar.getMax().toDouble()
	if (width <= 0.0 || max <= 0.0) {
		return false
	}
	val start = seekBar.getPaddingLeft().toDouble()
	val end = seekBar.getPaddingRight().toDouble()
	// Example: width 300, padding 20/20, max 100, progress 25. The track is 260 and thumbX is
	// 20+65=85. A touch within 18 dp of that counts as a thumb touch.
	val trackWidth = Math.max(1, width - start - end)
	val progress = Math.max(0, Math.min(seekBar.getProgress().toDouble(), max))
	val thumbX = start + trackWidth * progress / max
	val thumbRadius = dp(session, 18).toDouble()
	return Math.abs(touchX - thumbX) <= thumbRadius
}

fun twoDigits(value: Number): String {
	// Floored and clamped at 0, so 7.9 gives "07", -3 gives "00" and 123 gives "123".
	val n = Math.max(0, Math.floor(normalizeNumber(value))).toInt()
	if (n < 10) {
		return "0" + n
	}
	return "" + n
}

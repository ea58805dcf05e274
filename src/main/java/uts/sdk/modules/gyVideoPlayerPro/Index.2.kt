package uts.sdk.modules.gyVideoPlayerPro

import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.times

// Layer ids the SeekBar looks up in its progress drawable
private val ANDROID_LAYER_ID_BACKGROUND: Number = android.R.id.background

private val ANDROID_LAYER_ID_SECONDARY_PROGRESS: Number = android.R.id.secondaryProgress

private val ANDROID_LAYER_ID_PROGRESS: Number = android.R.id.progress

private val ANDROID_BLUE: Int = 0xFF2F87F2.toInt()

fun formatTime(value: Number): String {
	// Negative input becomes 0. For example, 3725 gives hours 1, minutes 2, seconds 5, and the
	// hours part appears only when above 0.
	val seconds: Number = Math.max(0, Math.floor(normalizeNumber(value)))
	val hours: Number = Math.floor(seconds / 3600)
	val minutes: Number = Math.floor((seconds % 3600) / 60)
	val remainSeconds: Number = Math.floor(seconds % 60)
	if (hours > 0) {
		return "" + hours.toInt() + ":" + twoDigits(minutes) + ":" + twoDigits(remainSeconds)
	}
	return twoDigits(minutes) + ":" + twoDigits(remainSeconds)
}

fun formatAndroidControlTime(currentTime: Number, duration: Number): String {
	return formatTime(currentTime) + " / " + formatTime(duration)
}

fun formatRate(rate: Number): String {
	val normalized: Number = normalizePlaybackRate(rate)
	// Whole rates 1 and 2 are written with one decimal place. Other rates use the default
	// number-to-text form.
	if (numberEquals(normalized, 1)) {
		return "1.0X"
	}
	if (numberEquals(normalized, 2)) {
		return "2.0X"
	}
	return normalized + "X"
}

fun formatAndroidControlRateText(rate: Number): String {
	val normalized: Number = normalizePlaybackRate(rate)
	// At normal speed the button shows a label instead of a rate.
	if (numberEquals(normalized, 1)) {
		return "倍速"
	}
	return formatRate(normalized)
}

fun isAndroidFullscreenVisual(session: AndroidPlayerSession): Boolean {
	// During an exit transition the player still counts as fullscreen, so fullscreen styling stays
	// until the exit completes.
	return session.isFullscreen || (session.fullscreenTransitioning && session.fullscreenTarget == "exit")
}

fun logAndroidDebug(session: AndroidPlayerSession, message: String): Unit {
	if (!(session.debug)) {
		return
	}
	console.log(message)
}

fun formatNormalRateOptionText(rate: Number): String {
	val normalized: Number = normalizePlaybackRate(rate)
	if (numberEquals(normalized, 1)) {
		return "正常"
	}
	return formatRate(normalized)
}

fun makeAndroidRoundedDrawable(color: Int, radiusDp: Number, session: AndroidPlayerSession): GradientDrawable {
	val drawable = GradientDrawable()
	drawable.setColor(color)
	drawable.setCornerRadius(dp(session, radiusDp).toFloat())
	return drawable
}

fun makeAndroidFullscreenProgressTrackDrawable(color: Int, session: AndroidPlayerSession): GradientDrawable {
	val drawable = GradientDrawable()
	drawable.setShape(GradientDrawable.RECTANGLE)
	drawable.setColor(color)
	drawable.setCornerRadius(dp(session, 2).toFloat())
	// The intrinsic width of 1 leaves the width to the layer bounds; only the 4dp height matters.
	drawable.setSize(1, dp(session, 4))
	return drawable
}

fun makeAndroidFullscreenProgressDrawable(session: AndroidPlayerSession): LayerDrawable {
	val height: Int = dp(session, 4)
	val backgroundDrawable = makeAndroidFullscreenProgressTrackDrawable(Color.argb(128, 255, 255, 255), session)
	// Color 0 is fully transparent, so the buffered (secondary) progress is never visible.
	val secondaryDrawable = makeAndroidFullscreenProgressTrackDrawable(0, session)
	val progressDrawable = makeAndroidFullscreenProgressTrackDrawable(ANDROID_BLUE, session)
	// The SeekBar sets progress by changing the drawable level, and only a ClipDrawable trims its
	// content by level. A plain layer here would always be drawn full width.
	val secondaryClipDrawable = ClipDrawable(
		secondaryDrawable as Drawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val progressClipDrawable = ClipDrawable(
		progressDrawable as Drawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val drawable = LayerDrawable(
		_uA<Drawable>(backgroundDrawable, secondaryClipDrawable, progressClipDrawable).toKotlinList().toTypedArray()
	)
	// These ids must stay on the same indices as the layers built above, or the SeekBar will clip
	// the wrong layer.
	drawable.setId(0, ANDROID_LAYER_ID_BACKGROUND.toInt())
	drawable.setId(1, ANDROID_LAYER_ID_SECONDARY_PROGRESS.toInt())
	drawable.setId(2, ANDROID_LAYER_ID_PROGRESS.toInt())
	// A fixed 4dp height with vertical centring keeps the track thin and centred however tall the
	// SeekBar is.
	drawable.setLayerHeight(0, height)
	drawable.setLayerHeight(1, height)
	drawable.setLayerHeight(2, height)
	drawable.setLayerGravity(0, Gravity.CENTER_VERTICAL)
	drawable.setLayerGravity(1, Gravity.CENTER_VERTICAL)
	drawable.setLayerGravity(2, Gravity.CENTER_VERTICAL)
	return drawable
}

fun makeAndroidFullscreenProgressThumbDrawable(session: AndroidPlayerSession): GradientDrawable {
	val drawable = GradientDrawable()
	drawable.setShape(GradientDrawable.OVAL)
	drawable.setColor(Color.WHITE)
	drawable.setSize(dp(session, 15), dp(session, 15))
	return drawable
}

fun styleAndroidFullscreenProgressView(progressView: SeekBar, session: AndroidPlayerSession): Unit {
	// The inset is half the 15dp thumb (7.5dp), so the thumb's centre can reach both ends of the
	// track without being clipped by the view bounds. It also serves as the thumb offset.
	val thumbInset: Int = dp(session, 7.5)
	progressView.setPadding(thumbInset, 0, thumbInset, 0)
	progressView.setProgressDrawable(makeAndroidFullscreenProgressDrawable(session))
	progressView.setThumb(makeAndroidFullscreenProgressThumbDrawable(session))
	progressView.setThumbOffset(thumbInset)
	// Without a split track the bar is drawn as one continuous line under the thumb, with no gap
	// cut around it.
	progressView.setSplitTrack(false)
}

fun makeAndroidNormalProgressDrawable(session: AndroidPlayerSession): LayerDrawable {
	val height: Int = dp(session, 4)
	val backgroundDrawable = makeAndroidFullscreenProgressTrackDrawable(Color.argb(128, 255, 255, 255), session)
	val secondaryDrawable = makeAndroidFullscreenProgressTrackDrawable(0, session)
	val progressDrawable = makeAndroidFullscreenProgressTrackDrawable(ANDROID_BLUE, session)
	val secondaryClipDrawable = ClipDrawable(
		secondaryDrawable as Drawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val progressClipDrawable = ClipDrawable(
		progressDrawable as Drawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val drawable = LayerDrawable(
		_uA<Drawable>(backgroundDrawable, secondaryClipDrawable, progressClipDrawable).toKotlinList().toTypedArray()
	)
	drawable.setId(0, ANDROID_LAYER_ID_BACKGROUND.toInt())
	drawable.setId(1, ANDROID_LAYER_ID_SECONDARY_PROGRESS.toInt())
	drawable.setId(2, ANDROID_LAYER_ID_PROGRESS.toInt())
	drawable.setLayerHeight(0, height)
	drawable.setLayerHeight(1, height)
	drawable.setLayerHeight(2, height)
	drawable.setLayerGravity(0, Gravity.CENTER_VERTICAL)
	drawable.setLayerGravity(1, Gravity.CENTER_VERTICAL)
	drawable.setLayerGravity(2, Gravity.CENTER_VERTICAL)
	return drawable
}

fun makeAndroidNormalProgressThumbDrawable(session: AndroidPlayerSession): GradientDrawable {
	val drawable = GradientDrawable()
	drawable.setShape(GradientDrawable.OVAL)
	drawable.setColor(Color.WHITE)
	drawable.setSize(dp(session, 12), dp(session, 12))
	return drawable
}

fun styleAndroidNormalProgressView(progressView: SeekBar, session: AndroidPlayerSession): Unit {
	// Half of the 12dp thumb, matching the fullscreen rule of thumb inset = diameter / 2.
	val thumbInset: Int = dp(session, 6)
	progressView.setPadding(thumbInset, 0, thumbInset, 0)
	progressView.setProgressDrawable(makeAndroidNormalProgressDrawable(session))
	progressView.setThumb(makeAndroidNormalProgressThumbDrawable(session))
	progressView.setThumbOffset(thumbInset)
	progressView.setSplitTrack(false)
}

fun readAndroidDrawableId(iconName: String): Int {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return 0
	}
	// getIdentifier returns 0 when no resource matches, so callers test for > 0.
	return activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName())
}

fun setAndroidDrawableBackgroundOrColor(view: View, drawableName: String, fallbackColor: Int): Unit {
	val resId = readAndroidDrawableId(drawableName)
	if (resId > 0) {
		view.setBackgroundResource(resId)
		return
	}
	view.setBackgroundColor(fallbackColor)
}

private val missingAndroidIconLogMap = Map<String, Boolean>()

fun formatAndroidIconFallbackText(iconName: String): String {
	if (iconName == "ic_play") {
		return "播放"
	}
	if (iconName == "ic_pause") {
		return "暂停"
	}
	if (iconName == "ic_fullscreen") {
		return "全屏"
	}
	if (iconName == "ic_fullscreen_exit") {
		return "退出"
	}
	if (iconName == "ic_back") {
		return "返回"
	}
	if (iconName == "ic_more") {
		return "更多"
	}
	return ""
}

fun logAndroidMissingIconOnce(session: AndroidPlayerSession, iconName: String): Unit {
	// The map is module-wide, so each name is logged at most once per process across all sessions.
	// It is marked before the debug check, so a name first seen with debug off is never logged
	// later.
	if (missingAndroidIconLogMap.get(iconName) == true) {
		return
	}
	missingAndroidIconLogMap.set(iconName, true)
	logAndroidDebug(session, "[GY-Android][UTS] icon resource missing, fallback text used, name=" + iconName)
}

fun applyAndroidIconButton(button: View?, session: AndroidPlayerSession, iconName: String): Unit {
	if (button == null) {
		return
	}
	val resId = readAndroidDrawableId(iconName)
	if (button is ImageButton) {
		val imageButton: ImageButton = button as ImageButton
		if (resId > 0) {
			imageButton.setImageResource(resId)
			imageButton.setColorFilter(Color.WHITE)
			return
		}
		// Only the content description changes here; the image already on the button is kept.
		logAndroidMissingIconOnce(session, iconName)
		imageButton.setContentDescription(formatAndroidIconFallbackText(iconName))
		return
	}
	if (button is TextView) {
		val textView: TextView = button as TextView
		textView.setText(formatAndroidIconFallbackText(iconName))
		textView.setTextColor(Color.WHITE)
	}
}

fun createAndroidIconButton(session: AndroidPlayerSession, action: String, iconName: String): View? {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return null
	}
	val resId = readAndroidDrawableId(iconName)
	// An ImageButton is built only when the resource exists. Otherwise a TextView with the
	// fallback label takes its place, and any click still reaches the same action.
	if (resId > 0) {
		val button = ImageButton(activity)
		button.setBackgroundColor(Color.TRANSPARENT)
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
		button.setPadding(dp(session, 10), dp(session, 10), dp(session, 10), dp(session, 10))
		button.setOnClickListener(AndroidControlClickListener(session.playerId, action))
		applyAndroidIconButton(button, session, iconName)
		return button
	}
	logAndroidMissingIconOnce(session, iconName)
	val fallbackButton = TextView(activity)
	fallbackButton.setBackgroundColor(Color.TRANSPARENT)
	fallbackButton.setText(formatAndroidIconFallbackText(iconName))
	fallbackButton.setTextColor(Color.WHITE)
	fallbackButton.setTextSize(11.0f)
	fallbackButton.setGravity(Gravity.CENTER)
	fallbackButton.setSingleLine(true)
	fallbackButton.setPadding(dp(session, 2), 0, dp(session, 2), 0)
	fallbackButton.setOnClickListener(AndroidControlClickListener(session.playerId, action))
	return fallbackButton
}

fun setAndroidIconButtonVisualSize(button: View?, session: AndroidPlayerSession, touchWidthDp: Number, touchHeightDp: Number, visualWidthDp: Number, visualHeightDp: Number): Unit {
	if (button == null) {
		return
	}
	if (button is ImageButton) {
		val imageButton: ImageButton = button as ImageButton
		// Padding is half the gap between touch and visual size, never negative. For example, 44dp
		// touch and 24dp visual gives 10dp on each side.
		val horizontalPaddingDp: Number = Math.max(0, (touchWidthDp - visualWidthDp) / 2)
		val verticalPaddingDp: Number = Math.max(0, (touchHeightDp - visualHeightDp) / 2)
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER)
		imageButton.setPadding(
			dp(session, horizontalPaddingDp),
			dp(session, verticalPaddingDp),
			dp(session, horizontalPaddingDp),
			dp(session, verticalPaddingDp)
		)
		return
	}
	if (button is TextView) {
		val textView: TextView = button as TextView
		// Fallback text is 62% of the visual height, at least 10sp. For example, a 24dp height
		// gives 14.88.
		textView.setTextSize(Math.max(10, visualHeightDp * 0.62).toFloat())
	}
}

fun setAndroidFrameChildLayout(child: View?, width: Int, height: Int, left: Number, top: Number): Unit {
	if (child == null) {
		return
	}
	val params = FrameLayout.LayoutParams(width, height)
	// Negative offsets are clamped to 0 and fractional ones are rounded to whole pixels.
	params.leftMargin = Math.round(Math.max(0, left)).toInt()
	params.topMargin = Math.round(Math.max(0, top)).toInt()
	child.setLayoutParams(params)
}

fun setAndroidCenterFrameChildLayout(child: View?, width: Int, height: Int): Unit {
	if (child == null) {
		return
	}
	val params = FrameLayout.LayoutParams(width, height)
	params.gravity = Gravity.CENTER
	child.setLayoutParams(params)
}

fun measureAndroidTextWidth(view: TextView?, text: String, session: AndroidPlayerSession, minWidthDp: Number, extraWidthDp: Number): Int {
	// Width is in pixels. With no view only the extra width counts, and the result is still
	// floored at the dp minimum.
	val textWidth: Number = if (view != null) Math.ceil(view.getPaint().measureText(text).toDouble()) else 0.0
	return Math.max(
		dp(session, minWidthDp),
		Math.round(textWidth + dp(session, extraWidthDp).toFloat()).toInt()
	).toInt()
}

/**
 * The cap is the larger of maxWidth and the dp minimum, so when maxWidth is below the minimum, the
 * minimum wins. For example, at 3x density, desired 300 with maxWidth 100 and min 48dp (144px)
 * gives 144.
 */
fun clampAndroidMeasuredWidth(session: AndroidPlayerSession, desiredWidth: Int, maxWidth: Number, minWidthDp: Number): Int {
	val minWidth: Number = Math.max(dp(session, minWidthDp).toFloat(), maxWidth)
	return Math.round(Math.min(desiredWidth.toFloat(), minWidth)).toInt()
}

fun readAndroidFullscreenContentInset(session: AndroidPlayerSession): Number {
	val rootContainer = getRootContainer()
	if (rootContainer == null) {
		return 0
	}
	val containerWidth: Number = readAndroidFullscreenContentWidth(session, rootContainer)
	val containerHeight: Number = readAndroidFullscreenContentHeight(session, rootContainer)
	if (!(containerWidth > 0) || !(containerHeight > 0)) {
		return 0
	}
	val textureView = session.textureView
	if (textureView != null) {
		val textureWidth: Float = textureView.getWidth().toFloat()
		// The measured texture width is preferred when it is known and narrower than the
		// container.
		if (textureWidth > 0.0f && containerWidth > textureWidth) {
			return Math.max(0, (containerWidth - textureWidth) / 2)
		}
	}
	// Otherwise a 16:9 video at full container height is assumed. For example, a 2400x1080
	// container gives width 1920 and an inset of 240.
	val videoWidth: Number = (containerHeight * 16.0) / 9.0
	if (videoWidth > 0 && containerWidth > videoWidth) {
		return Math.max(0, (containerWidth - videoWidth) / 2)
	}
	return 0
}

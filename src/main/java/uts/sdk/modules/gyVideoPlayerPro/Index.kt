/*
 * Runs native Android video players for a cross-platform plugin. Each playerId maps to an
 * AndroidPlayerSession holding an ExoPlayer, a TextureView inside a FrameLayout added to the
 * Activity's decor view, and overlay controls built in code. syncNativeVideoPlayer stores settings
 * on the calling thread, then on the main thread builds the views and player and loads the media;
 * a self-rescheduling 500 ms tick then polls the player and reports events through the session
 * callback. Fullscreen either rotates the container in place on phones, or on large screens
 * requests sensor landscape and polls until the root layout settles. Deferred work runs as
 * setTimeout then runOnMainThread, re-reads the session from playerSessionMap and compares a
 * sequence counter (seq, transitionSeq or a timer seq), so work queued before a reload, reset or
 * dispose is dropped.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.toString

// 注册式上下文池：按 videoId 查上下文。
val contextMap: Map<String, GYVideoContext> = Map<String, GYVideoContext>()
// 按归一化后的 playerId 索引的原生播放器 session。
// 播放器会话池：每个 playerId 对应一套原生播放器资源。
val playerSessionMap: Map<String, AndroidPlayerSession> = Map<String, AndroidPlayerSession>()
/**
 * Shared by all sessions and keyed by icon name only, so each missing drawable name passes through
 * logAndroidMissingIconOnce's logging step at most once for the whole module, whichever player
 * hits it first.
 */
val missingAndroidIconLogMap: Map<String, Boolean> = Map<String, Boolean>()
/**
 * Once a buffering period started by emitAndroidWaiting lasts this long,
 * inspectAndroidPlayerDiagnostics lets emitAndroidStalled fire one stalled event for that period.
 */
val ANDROID_STALLED_TIMEOUT_MS: Number = 12000
/**
 * Delay before ensureAndroidAutoHideIfNeeded hides the controls during playback; restarting the
 * timer through resetAndroidAutoHideIfNeeded begins the full count again.
 */
val ANDROID_CONTROL_AUTO_HIDE_MS: Number = 3000
/**
 * Limit for the fullscreen polling in scheduleAndroidFullscreenTransitionPoll: when elapsed time
 * reaches it, entry completes with a fallback reason and exit completes in timeout mode.
 */
val ANDROID_FULLSCREEN_TRANSITION_TIMEOUT_MS: Number = 1800
/**
 * Interval between fullscreen transition polls; with the 1800 ms limit, a transition that never
 * settles is checked about 18 times before timing out.
 */
val ANDROID_FULLSCREEN_TRANSITION_POLL_MS: Number = 100
/**
 * Number of consecutive close readings needed before a rect counts as stable. A first reading sets
 * the count to 1 and the next close reading raises it to 2, which is enough.
 */
val ANDROID_FULLSCREEN_STABLE_COUNT: Number = 2
/**
 * Pixel slack used both by isRectClose and by the letterbox test, so small layout jitter does not
 * reset the stability count.
 */
val ANDROID_FULLSCREEN_RECT_TOLERANCE_PX: Number = 4
// 大屏页面在页面方向锁定时，手动全屏改为系统窗口全屏，不添加假旋转 View。
val ANDROID_LARGE_SCREEN_SYSTEM_FULLSCREEN_ENABLED: Boolean = true
// 平板设备的自动全屏能力默认开启，是否允许由逐个播放器的 auto-fullscreen 属性控制。
val ANDROID_TABLET_AUTO_FULLSCREEN_ENABLED: Boolean = true
// 设备方向轴要连续稳定一段时间才允许进入自动全屏或自动退出。
val ANDROID_AUTO_ORIENTATION_STABLE_MS: Number = 300
// 自动状态切换方向请求的最小间隔，避免页面切换和用户操作叠加导致快速闪切。
val ANDROID_AUTO_ORIENTATION_COOLDOWN_MS: Number = 800
/**
 * How long the centre play/pause button stays shown after a double tap, even when the controls are
 * otherwise hidden.
 */
val ANDROID_CENTER_FEEDBACK_MS: Number = 800
/**
 * Serves both as the largest gap between two taps of a double tap and as the delay before a single
 * tap toggles the controls.
 */
val ANDROID_DOUBLE_TAP_MS: Number = 280
/**
 * Fraction of the video duration covered by a swipe across the full view width; see
 * updateAndroidSwipeSeek.
 */
val ANDROID_SWIPE_SEEK_FACTOR: Number = 0.25
/**
 * Horizontal distance in dp a touch must travel before updateAndroidSwipeSeek starts a swipe seek.
 */
val ANDROID_SWIPE_MIN_DISTANCE: Number = 10
/**
 * Accent colour for the played part of both progress bars and for the selected playback-rate
 * option.
 */
val ANDROID_BLUE: Int = Color.rgb(73, 132, 250)

// 安卓内置 LayerDrawable 图层资源 id：背景、进度、缓冲进度。
val ANDROID_LAYER_ID_BACKGROUND: Number = android.R.id.background

/**
 * ProgressBar drives the clip level of the layers whose ids are android.R.id.progress and
 * android.R.id.secondaryProgress, so the LayerDrawables below tag their layers with these ids.
 */
val ANDROID_LAYER_ID_PROGRESS: Number = android.R.id.progress

val ANDROID_LAYER_ID_SECONDARY_PROGRESS: Number = android.R.id.secondaryProgress

/**
 * 空 playerId 时收口到默认安卓实例标识。
 */
fun normalizePlayerId(playerId: String): String {
    // Every caller that passes an empty id shares the same session and the same video context.
    if (playerId.length > 0) {
        return playerId
    }
    return "android-player"
}

/**
 * 按 playerId 隔离安卓端 session，已存在则复用，否则新建并登记。
 * @param playerId 当前播放器实例标识
 * @returns 已存在或新建的安卓 session 对象
 */
fun getOrCreatePlayerSession(playerId: String): AndroidPlayerSession {
    val nextPlayerId = normalizePlayerId(playerId)
    // Looks up by the normalised id, so an empty id and the default id resolve to the same entry.
    var session = playerSessionMap.get(nextPlayerId)
    if (session == null) {
        // The new session is registered at once; timer and main-thread callbacks re-fetch sessions
        // from playerSessionMap and would otherwise miss it.
        session = AndroidPlayerSession(nextPlayerId)
        playerSessionMap.set(nextPlayerId, session)
    }
    return session
}

/**
 * 非有限数值一律归零。
 */
fun normalizeNumber(value: Number): Number {
    // NaN and both infinities become 0; finite values, including negative ones, pass through
    // unchanged.
    if (UTSNumber.isFinite(value)) {
        return value
    }
    return 0
}

/**
 * 将播放速率统一到插件对外暴露的有限集合，其余值按 1 倍速处理。
 */
fun normalizePlaybackRate(rate: Number): Number {
    // Matching uses exact numeric equality, so 1.3 becomes 1 and NaN becomes 0 and then 1; only
    // the six listed rates survive.
    val nextRate = normalizeNumber(rate)
    if (numberEquals(nextRate, 0.75)) {
        return 0.75
    }
    if (numberEquals(nextRate, 1)) {
        return 1
    }
    if (numberEquals(nextRate, 1.25)) {
        return 1.25
    }
    if (numberEquals(nextRate, 1.5)) {
        return 1.5
    }
    if (numberEquals(nextRate, 1.75)) {
        return 1.75
    }
    if (numberEquals(nextRate, 2)) {
        return 2
    }
    return 1
}

/**
 * 将 objectFit 收口为 cover、fill、contain 三态，其余值按 contain 处理。
 */
fun normalizeObjectFit(objectFit: String): String {
    // Comparison is exact and case-sensitive, so "Cover" also becomes "contain".
    if (objectFit == "cover") {
        return "cover"
    }
    if (objectFit == "fill") {
        return "fill"
    }
    return "contain"
}

/**
 * 将初始时间收口到非负秒数，避免无限值或负值影响播放器定位。
 */
fun normalizeInitialTime(value: Number): Number {
    // Negative and non-finite values both give 0; for example -5 gives 0 and 12.5 stays 12.5.
    val nextValue = normalizeNumber(value)
    if (nextValue > 0) {
        return nextValue
    }
    return 0
}

/**
 * 读取当前时间戳毫秒数。
 */
fun readAndroidNowMs(): Number {
    // Wall-clock milliseconds; all timestamps on the session (waiting, seek, transition,
    // orientation) use this clock.
    return Date.now()
}

/**
 * 读取当前已等待的毫秒数；未处于等待状态时返回 0。
 * @param session 当前原生播放器 session
 */
fun readAndroidWaitingMs(session: AndroidPlayerSession): Number {
    // waitingStartedAtMs is 0 or less outside a waiting period: emitAndroidWaiting sets it, while
    // canplay, seek and media load reset it to 0.
    if (session.waitingStartedAtMs <= 0) {
        return 0
    }
    // Clamped at 0 so a clock moved backwards cannot give a negative wait.
    return Math.max(0, readAndroidNowMs() - session.waitingStartedAtMs)
}

/**
 * 将当前 ExoPlayer 状态转成排查日志里更容易阅读的短文本。
 */
fun describeAndroidPlaybackState(player: ExoPlayer?): String {
    if (player == null) {
        return "none"
    }
    val playbackState = player.playbackState
    if (playbackState == Player.STATE_IDLE) {
        return "idle"
    }
    if (playbackState == Player.STATE_BUFFERING) {
        return "buffering"
    }
    if (playbackState == Player.STATE_READY) {
        return "ready"
    }
    if (playbackState == Player.STATE_ENDED) {
        return "ended"
    }
    // Any state outside the four Player constants is shown with its raw number, for example
    // "unknown-7".
    return "unknown-" + playbackState.toString()
}

/**
 * 统一读取当前设备的 displayDensity。
 * @returns 当前设备的 density，读取失败或非正值时返回 1
 */
fun readDisplayDensity(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        return 1
    }
    // A non-finite density becomes 0 and then falls through to the default of 1.
    val density = normalizeNumber(currentActivity.resources.displayMetrics.density)
    if (density > 0) {
        return density
    }
    return 1
}

/**
 * 把 dp 值按 density 转换成 px，结果不小于 min；非有限值按 0 处理。
 * @param value dp 值
 * @param density 当前设备的 density
 * @param min 结果下限
 * @returns px 值
 */
fun toPx(value: Number, density: Number, min: Number = 0): Int {
    // Rounds after multiplying and applies the floor last: 10 dp at density 2.75 is 27.5, rounded
    // to 28. A NaN value becomes 0 and then min, so dp() with min 1 never returns 0.
    return Math.max(min, Math.round((if (!UTSNumber.isFinite(value)) 0 else value) * density)).toInt()
}

/**
 * 将秒数转换成 ExoPlayer 使用的毫秒值，结果不小于 0。
 */
fun toMs(value: Number): Long {
    // Seconds to milliseconds: 2.5 gives 2500, negative or non-finite input gives 0.
    return Math.max(0, Math.round(normalizeNumber(value) * 1000)).toLong()
}

/**
 * 把插件传入的区域收口成一份 dp 结构，宽高至少为 1；这里不换算 density。
 */
fun createRequestedRect(top: Number, left: Number, width: Number, height: Number): AndroidPlayerRect {
    // Only width and height get a floor of 1; top and left keep negative values here.
    return AndroidPlayerRect(
        normalizeNumber(top),
        normalizeNumber(left),
        Math.max(1, normalizeNumber(width)),
        Math.max(1, normalizeNumber(height)),
    )
}

/**
 * 按 density 将区域换算成原生 px，宽高至少为 1 px。
 */
fun createAppliedRect(rect: AndroidPlayerRect, density: Number): AndroidPlayerRect {
    // top and left go through toPx with the default floor of 0, so a negative offset becomes 0 px:
    // left -10 dp at density 2.75 is -27.5, which clamps to 0.
    return AndroidPlayerRect(
        toPx(rect.top, density).toFloat(),
        toPx(rect.left, density).toFloat(),
        toPx(rect.width, density, 1).toFloat(),
        toPx(rect.height, density, 1).toFloat(),
    )
}

/**
 * 将 rect 转成事件与日志使用的 JSON 对象。
 */
fun toRectDetail(rect: AndroidPlayerRect): UTSJSONObject {
    // Same four keys as AndroidPlayerRect, in the units of whichever rect is passed (dp for
    // requestedRect, px for lastRect).
    return _uO(
        "top" to rect.top,
        "left" to rect.left,
        "width" to rect.width,
        "height" to rect.height,
    )
}

/**
 * 将 rect 拼成排查日志使用的文本。
 * @param rect 要描述的区域
 */
fun describeRect(rect: AndroidPlayerRect): String {
    return "top=" + rect.top.toString(10) + " left=" + rect.left.toString(10) + " width=" + rect.width.toString(10) + " height=" + rect.height.toString(10)
}

/**
 * 通过 main 派发器在主线程执行 action。
 * @param action 要执行的操作
 */
fun runOnMainThread(action: (Any?) -> Unit) {
    // Callers ignore the argument handed to action; every view change here is routed through this
    // helper because Android views may only be touched on the main thread.
    UTSAndroid.getDispatcher("main").async({ param ->
        action(param)
    }, null)
}

/**
 * 取得当前 Activity 的 decorView 作为各播放器共用的根容器。
 * @returns 根容器，Activity 不存在时返回 null
 */
fun getRootContainer(): ViewGroup? {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        return null
    }
    // Every player container, and the inline rate panel, is added straight to the decor view, so
    // they draw above the page content rather than inside it.
    return currentActivity.window.decorView as ViewGroup
}

/**
 * 读取当前设备最短边的 dp 值；配置中没有时按 displayMetrics 估算。
 */
fun readAndroidSmallestScreenWidthDp(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        return 0
    }
    // smallestScreenWidthDp is 0 when the configuration does not define it, which triggers the
    // estimate below.
    val smallestScreenWidthDp = currentActivity.resources.configuration.smallestScreenWidthDp.toFloat()
    if (smallestScreenWidthDp > 0) {
        return smallestScreenWidthDp
    }
    val displayMetrics = currentActivity.resources.displayMetrics
    val density = Math.max(1, normalizeNumber(displayMetrics.density))
    // Estimate from raw pixels: 1600x2560 px at density 2 gives 800 and 1280 dp, so 800 is
    // returned.
    return Math.min(displayMetrics.widthPixels.toFloat() / density, displayMetrics.heightPixels.toFloat() / density)
}

/**
 * 最短边不小于 600dp 视为大屏设备。
 */
fun isAndroidLargeScreen(): Boolean {
    // This 600 dp threshold picks the system-landscape fullscreen path and also gates every
    // automatic fullscreen step.
    return readAndroidSmallestScreenWidthDp() >= 600
}

/**
 * 读取当前 Activity 的方向锁定值，用于区分页面锁竖屏和页面跟随传感器。
 * @returns Android ActivityInfo 方向常量，读取失败时返回 -1
 */
fun readAndroidRequestedOrientation(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        return -1
    }
    // Converted to a float so it can be stored in the session's Number fields, logged and later
    // restored with Math.round.
    return currentActivity.requestedOrientation.toFloat()
}

/**
 * 读取当前 Activity 的 configuration.orientation。
 * @returns Configuration 方向常量，读取失败时返回 0
 */
fun readAndroidAppOrientation(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        // ORIENTATION_UNDEFINED is 0, which the fullscreen checks treat as "no orientation
        // captured".
        return Configuration.ORIENTATION_UNDEFINED
    }
    return currentActivity.resources.configuration.orientation.toFloat()
}

/**
 * 读取当前屏幕的旋转值。
 * @returns Surface.ROTATION_0/90/180/270，读取失败时返回 -1
 */
fun readAndroidDisplayRotation(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        return -1
    }
    // Rotation of the default display, read only for the fullscreen state log.
    return currentActivity.windowManager.defaultDisplay.rotation.toFloat()
}

/**
 * 读取系统报告的最大窗口宽度。
 * @returns 最大窗口宽度 px；API 低于 30 或 Activity 不存在时返回 0
 */
fun readAndroidMaximumWindowWidth(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    // WindowManager.maximumWindowMetrics exists from API 30 (R), hence the version gate.
    if (currentActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return 0
    }
    return currentActivity.windowManager.maximumWindowMetrics.bounds.width().toFloat()
}

/**
 * 读取系统报告的最大窗口高度。
 * @returns 最大窗口高度 px；API 低于 30 或 Activity 不存在时返回 0
 */
fun readAndroidMaximumWindowHeight(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return 0
    }
    return currentActivity.windowManager.maximumWindowMetrics.bounds.height().toFloat()
}

/**
 * 判断当前窗口是否明显小于系统最大窗口（letterbox）；多窗口模式或 API 低于 30 时不判断。
 * @param rootRect 根容器区域 px
 * @returns 宽或高加上容差后仍小于最大窗口时返回 true
 */
fun isAndroidWindowLetterboxed(rootRect: AndroidPlayerRect): Boolean {
    val currentActivity = UTSAndroid.getUniActivity()
    // In multi-window mode the window is expected to be smaller than the screen, so the comparison
    // below would always flag it.
    if (currentActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R || currentActivity.isInMultiWindowMode) {
        return false
    }

    val maximumWindowWidth = readAndroidMaximumWindowWidth()
    val maximumWindowHeight = readAndroidMaximumWindowHeight()
    if (!hasUsableRect(rootRect)
        || maximumWindowWidth <= 0
        || maximumWindowHeight <= 0
    ) {
        return false
    }

    // With a 2560x1600 maximum window and a 2400x1600 root, 2400 + 4 < 2560, so the window counts
    // as letterboxed.
    return rootRect.width + ANDROID_FULLSCREEN_RECT_TOLERANCE_PX < maximumWindowWidth
        || rootRect.height + ANDROID_FULLSCREEN_RECT_TOLERANCE_PX < maximumWindowHeight
}

/**
 * 优先按最大窗口、其次按 displayMetrics 判断窗口横竖方向，无法判断时返回空串。
 */
fun readAndroidDisplayWindowOrientation(): String {
    val maximumWindowWidth = readAndroidMaximumWindowWidth()
    val maximumWindowHeight = readAndroidMaximumWindowHeight()
    // Equal sides give no answer here and fall through to displayMetrics.
    if (maximumWindowWidth > 0 && maximumWindowHeight > 0) {
        if (maximumWindowWidth > maximumWindowHeight) {
            return "landscape"
        }
        if (maximumWindowHeight > maximumWindowWidth) {
            return "portrait"
        }
    }

    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        return ""
    }
    val displayMetrics = currentActivity.resources.displayMetrics
    if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
        return "landscape"
    }
    if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
        return "portrait"
    }
    return ""
}

/**
 * 把 OrientationEventListener 给出的角度分为方向轴。
 * 【返回】接近 0/180 时为 "natural-axis"，接近 90/270 时为 "rotated-axis"，
 * 处于两者之间或角度未知时为 ""。
 */
fun classifyAndroidOrientationAxis(orientation: Number): String {
    // OrientationEventListener reports ORIENTATION_UNKNOWN (-1) when the device lies flat, which
    // yields no axis.
    if (orientation < 0) {
        return ""
    }
    // The modulo folds 360 back to 0; a reading of 359.6 rounds to 360 and becomes 0.
    val normalizedOrientation = Math.round(orientation) % 360

    // 0-30, 150-210 and 330-359 degrees are natural-axis and 60-120 and 240-300 are rotated-axis,
    // while 31-59, 121-149, 211-239 and 301-329 are dead zones: 45 gives "", 100 gives
    // rotated-axis, 175 gives natural-axis.
    if (normalizedOrientation > 30 && normalizedOrientation < 330
        && (normalizedOrientation < 150 || normalizedOrientation > 210)
    ) {
        if (normalizedOrientation >= 60 && normalizedOrientation <= 120
            || normalizedOrientation >= 240 && normalizedOrientation <= 300
        ) {
            return "rotated-axis"
        }
        return ""
    }
    return "natural-axis"
}

/**
 * API 24 及以上且 Activity 处于多窗口模式时，阻止自动全屏。
 */
fun isAndroidAutoFullscreenMultiWindowBlocked(): Boolean {
    val currentActivity = UTSAndroid.getUniActivity()
    // Activity.isInMultiWindowMode exists from API 24 (N), hence the version gate.
    if (currentActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        return false
    }

    return currentActivity.isInMultiWindowMode
}

/**
 * 停止自动全屏的方向监听，并清空相关的方向状态。
 * @param session 当前原生播放器 session
 * @param reason 停止原因，写入日志
 */
fun stopAndroidAutoOrientationMonitor(session: AndroidPlayerSession, reason: String) {
    if (session.autoOrientationListener != null) {
        session.autoOrientationListener!!.disable()
        session.autoOrientationListener = null
    }
    // Clearing the calibration and candidate means a restarted monitor recalibrates the natural
    // axis and needs fresh stable readings before it acts.
    session.autoOrientationCandidate = ""
    session.autoOrientationCandidateStartedAtMs = 0
    session.autoPhysicalOrientation = ""
    session.autoNaturalLandscapeKnown = false
    session.autoReentrySuppressed = false
    console.log("[GY-Android][UTS] auto fullscreen monitor stopped, id=" + session.playerId + " reason=" + reason)
}

/**
 * Whole seconds only: 3725 gives "1:02:05", 125 gives "02:05", and negative or non-finite input
 * gives "00:00".
 */
fun formatTime(value: Number): String {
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

/**
 * 1 and 2 get a fixed decimal; other rates use the number's own text, so 1.5 gives "1.5X" and 1.25
 * gives "1.25X".
 */
fun formatRate(rate: Number): String {
	val normalized: Number = normalizePlaybackRate(rate)
	if (numberEquals(normalized, 1)) {
		return "1.0X"
	}
	if (numberEquals(normalized, 2)) {
		return "2.0X"
	}
	return normalized + "X"
}

/**
 * Rate 1 shows the plain rate label on the control-bar button; any other rate shows its value such
 * as "1.5X".
 */
fun formatAndroidControlRateText(rate: Number): String {
	val normalized: Number = normalizePlaybackRate(rate)
	if (numberEquals(normalized, 1)) {
		return "倍速"
	}
	return formatRate(normalized)
}

/**
 * Also true while an exit transition is running, so the fullscreen bars stay laid out until exit
 * completes; during an entry transition isFullscreen is still false, so the inline layout is kept.
 */
fun isAndroidFullscreenVisual(session: AndroidPlayerSession): Boolean {
	return session.isFullscreen || (session.fullscreenTransitioning && session.fullscreenTarget == "exit")
}

fun logAndroidDebug(session: AndroidPlayerSession, message: String): Unit {
	if (!session.debug) {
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

/**
 * radiusDp is converted with dp(), which returns at least 1 px.
 */
fun makeAndroidRoundedDrawable(color: Int, radiusDp: Number, session: AndroidPlayerSession): GradientDrawable {
	val drawable = GradientDrawable()
	drawable.setColor(color)
	drawable.setCornerRadius(dp(session, radiusDp).toFloat())
	return drawable
}

/**
 * Intrinsic size is 1 px wide and 4 dp high: the width stretches to the SeekBar bounds, while the
 * height is pinned by setLayerHeight in the callers.
 */
fun makeAndroidProgressTrackDrawable(color: Int, session: AndroidPlayerSession): GradientDrawable {
	val drawable = GradientDrawable()
	drawable.setShape(GradientDrawable.RECTANGLE)
	drawable.setColor(color)
	drawable.setCornerRadius(dp(session, 2).toFloat())
	drawable.setSize(1, dp(session, 4))
	return drawable
}

/**
 * Three layers: a translucent white track, a transparent buffered layer and the blue played layer,
 * all 4 dp high.
 */
fun makeAndroidFullscreenProgressDrawable(session: AndroidPlayerSession): LayerDrawable {
	val height: Int = dp(session, 4)
	val backgroundDrawable = makeAndroidProgressTrackDrawable(Color.argb(128, 255, 255, 255), session)
	// A transparent colour, so the buffered (secondary) progress is never visible.
	val secondaryDrawable = makeAndroidProgressTrackDrawable(Color.TRANSPARENT, session)
	val progressDrawable = makeAndroidProgressTrackDrawable(ANDROID_BLUE, session)
	// A horizontal ClipDrawable with left gravity reveals its content from the left in proportion
	// to its level, which ProgressBar sets from progress and secondaryProgress.
	val secondaryClipDrawable = ClipDrawable(
		secondaryDrawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val progressClipDrawable = ClipDrawable(
		progressDrawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val drawable = LayerDrawable(
		arrayOf<Drawable>(backgroundDrawable, secondaryClipDrawable, progressClipDrawable)
	)
	drawable.setId(0, ANDROID_LAYER_ID_BACKGROUND.toInt())
	drawable.setId(1, ANDROID_LAYER_ID_SECONDARY_PROGRESS.toInt())
	drawable.setId(2, ANDROID_LAYER_ID_PROGRESS.toInt())
	// The SeekBar is 28 or 30 dp tall, so fixed layer heights with vertical centring keep the 4 dp
	// bar in the middle instead of stretched.
	drawable.setLayerHeight(0, height)
	drawable.setLayerHeight(1, height)
	drawable.setLayerHeight(2, height)
	drawable.setLayerGravity(0, Gravity.CENTER_VERTICAL)
	drawable.setLayerGravity(1, Gravity.CENTER_VERTICAL)
	drawable.setLayerGravity(2, Gravity.CENTER_VERTICAL)
	return drawable
}

/**
 * 15 dp white circle for the fullscreen thumb; the inline thumb is 12 dp.
 */
fun makeAndroidFullscreenProgressThumbDrawable(session: AndroidPlayerSession): GradientDrawable {
	val drawable = GradientDrawable()
	drawable.setShape(GradientDrawable.OVAL)
	drawable.setColor(Color.WHITE)
	drawable.setSize(dp(session, 15), dp(session, 15))
	return drawable
}

fun styleAndroidFullscreenProgressView(progressView: SeekBar, session: AndroidPlayerSession): Unit {
	// The inset is half the thumb width (7.5 of 15 dp), so padding and thumb offset let the thumb
	// centre reach both track ends without being clipped.
	val thumbInset: Int = dp(session, 7.5)
	progressView.setPadding(thumbInset, 0, thumbInset, 0)
	progressView.setProgressDrawable(makeAndroidFullscreenProgressDrawable(session))
	progressView.setThumb(makeAndroidFullscreenProgressThumbDrawable(session))
	progressView.setThumbOffset(thumbInset)
	// Without a split track, the progress layer is drawn continuously under the thumb rather than
	// with a gap around it.
	progressView.setSplitTrack(false)
}

/**
 * Same layer layout as the fullscreen drawable; only the thumb and its inset differ between the
 * two bars.
 */
fun makeAndroidNormalProgressDrawable(session: AndroidPlayerSession): LayerDrawable {
	val height: Int = dp(session, 4)
	val backgroundDrawable = makeAndroidProgressTrackDrawable(Color.argb(128, 255, 255, 255), session)
	val secondaryDrawable = makeAndroidProgressTrackDrawable(Color.TRANSPARENT, session)
	val progressDrawable = makeAndroidProgressTrackDrawable(ANDROID_BLUE, session)
	val secondaryClipDrawable = ClipDrawable(
		secondaryDrawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val progressClipDrawable = ClipDrawable(
		progressDrawable,
		Gravity.LEFT or Gravity.CENTER_VERTICAL,
		ClipDrawable.HORIZONTAL
	)
	val drawable = LayerDrawable(
		arrayOf<Drawable>(backgroundDrawable, secondaryClipDrawable, progressClipDrawable)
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
	// Inset of 6 dp is half of the 12 dp inline thumb, by the same rule as the fullscreen bar.
	val thumbInset: Int = dp(session, 6)
	progressView.setPadding(thumbInset, 0, thumbInset, 0)
	progressView.setProgressDrawable(makeAndroidNormalProgressDrawable(session))
	progressView.setThumb(makeAndroidNormalProgressThumbDrawable(session))
	progressView.setThumbOffset(thumbInset)
	progressView.setSplitTrack(false)
}

/**
 * getIdentifier returns 0 when no drawable of that name is packaged; callers treat only values
 * above 0 as found.
 */
fun readAndroidDrawableId(iconName: String): Int {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return 0
	}
	return activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName())
}

/**
 * Used for the gradient backgrounds: the packaged drawable when present, otherwise the flat
 * translucent colour.
 */
fun setAndroidDrawableBackgroundOrColor(view: View, drawableName: String, fallbackColor: Int): Unit {
	val resId = readAndroidDrawableId(drawableName)
	if (resId > 0) {
		view.setBackgroundResource(resId)
		return
	}
	view.setBackgroundColor(fallbackColor)
}

/**
 * Text labels shown when an icon drawable is missing; unknown names give an empty string.
 */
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

/**
 * The map entry is set before the debug check, so a name first hit by a session with debug off is
 * not logged later by another session.
 */
fun logAndroidMissingIconOnce(session: AndroidPlayerSession, iconName: String): Unit {
	if (missingAndroidIconLogMap.get(iconName) == true) {
		return
	}
	missingAndroidIconLogMap.set(iconName, true)
	logAndroidDebug(session, "[GY-Android][UTS] icon resource missing, fallback text used, name=" + iconName)
}

/**
 * The view type was fixed at creation: an ImageButton gets the new icon tinted white, or only a
 * content description if the drawable is missing, while a TextView fallback gets the matching
 * text, so play and pause still swap labels.
 */
fun applyAndroidIconButton(button: View?, session: AndroidPlayerSession, iconName: String): Unit {
	if (button == null) {
		return
	}
	val resId = readAndroidDrawableId(iconName)
	if (button is ImageButton) {
		val imageButton: ImageButton = button
		if (resId > 0) {
			imageButton.setImageResource(resId)
			imageButton.setColorFilter(Color.WHITE)
			return
		}
		logAndroidMissingIconOnce(session, iconName)
		imageButton.setContentDescription(formatAndroidIconFallbackText(iconName))
		return
	}
	if (button is TextView) {
		val textView: TextView = button
		textView.setText(formatAndroidIconFallbackText(iconName))
		textView.setTextColor(Color.WHITE)
	}
}

/**
 * Whether a drawable exists at creation decides the view type; both variants send clicks to
 * AndroidControlClickListener with the playerId and action string.
 */
fun createAndroidIconButton(session: AndroidPlayerSession, action: String, iconName: String): View? {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return null
	}
	val resId = readAndroidDrawableId(iconName)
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

/**
 * For an ImageButton the icon is shrunk with padding of half the size difference: 42 dp touch and
 * 23 dp visual gives 9.5 dp per side. A TextView fallback instead gets text size max(10, 0.62 x
 * visual), so 23 gives about 14.3 sp.
 */
fun setAndroidIconButtonVisualSize(button: View?, session: AndroidPlayerSession, touchWidthDp: Number, touchHeightDp: Number, visualWidthDp: Number, visualHeightDp: Number): Unit {
	if (button == null) {
		return
	}
	if (button is ImageButton) {
		val imageButton: ImageButton = button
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
		val textView: TextView = button
		textView.setTextSize(Math.max(10, visualHeightDp * 0.62).toFloat())
	}
}

/**
 * Negative offsets are clamped to 0, so a child never starts left of or above its parent's origin.
 */
fun setAndroidFrameChildLayout(child: View?, width: Int, height: Int, left: Number, top: Number): Unit {
	if (child == null) {
		return
	}
	val params = FrameLayout.LayoutParams(width, height)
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

/**
 * Result is text pixel width plus extraWidthDp, but never below minWidthDp: a 150 px text with 4
 * dp extra at density 2 gives 158, so the 96 dp minimum of 192 px wins.
 */
fun measureAndroidTextWidth(view: TextView?, text: String, session: AndroidPlayerSession, minWidthDp: Number, extraWidthDp: Number): Int {
	val textWidth: Number = if (view != null) Math.ceil(view.getPaint().measureText(text).toDouble()) else 0.0
	return Math.max(
		dp(session, minWidthDp),
		Math.round(textWidth + dp(session, extraWidthDp).toFloat()).toInt()
	).toInt()
}

/**
 * The cap is max(minWidthDp, maxWidth), so even a negative available width still allows the
 * minimum: desired 300, max 250, min 96 dp at density 2 (192) gives 250.
 */
fun clampAndroidMeasuredWidth(session: AndroidPlayerSession, desiredWidth: Int, maxWidth: Number, minWidthDp: Number): Int {
	val widthCap: Number = Math.max(dp(session, minWidthDp).toFloat(), maxWidth)
	return Math.round(Math.min(desiredWidth.toFloat(), widthCap)).toInt()
}

/**
 * Horizontal gap between the content edge and a pillarboxed video, used to line the fullscreen
 * buttons up with the picture.
 */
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
		// The measured texture width is used first because it reflects the real video aspect ratio
		// after object-fit sizing.
		if (textureWidth > 0.0f && containerWidth > textureWidth) {
			return Math.max(0, (containerWidth - textureWidth) / 2)
		}
	}
	// With no usable texture width a 16:9 picture is assumed: a 2000x900 content area gives a 1600
	// px video and an inset of 200.
	val videoWidth: Number = (containerHeight * 16.0) / 9.0
	if (videoWidth > 0 && containerWidth > videoWidth) {
		return Math.max(0, (containerWidth - videoWidth) / 2)
	}
	return 0
}

/**
 * Built once per session, guarded by fullscreenControlBarView; children are only added here and
 * get their sizes and positions from layoutAndroidFullscreenControlBar.
 */
fun ensureAndroidFullscreenControlOverlay(session: AndroidPlayerSession, container: FrameLayout) {
	val activity = UTSAndroid.getUniActivity() ?: return
	if (session.fullscreenControlBarView != null) {
		return
	}
	val overlay = FrameLayout(activity)
	setAndroidDrawableBackgroundOrColor(overlay, "android_fullscreen_bottom_gradient", Color.argb(140, 0, 0, 0))
	overlay.visibility = View.GONE
	session.fullscreenControlBarView = overlay
	val gradientParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(session, 96))
	gradientParams.gravity = Gravity.BOTTOM
	container.addView(overlay, gradientParams)
	val progress = SeekBar(activity)
	// A maximum of 1000 gives progress steps of 0.1 percent; updateAndroidSeekBarProgress maps
	// time into this range.
	progress.max = 1000
	progress.setPadding(0, 0, 0, 0)
	// The listeners get the playerId rather than the session object.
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
	val timeView = TextView(activity)
	timeView.setTextColor(Color.WHITE)
	timeView.textSize = 14f
	timeView.gravity = Gravity.CENTER_VERTICAL
	timeView.setSingleLine(true)
	timeView.setPadding(0, 0, 0, 0)
	session.fullscreenTimeView = timeView
	overlay.addView(timeView)
	val fullscreenRateButton = TextView(activity)
	fullscreenRateButton.text = formatAndroidControlRateText(session.playbackRate)
	fullscreenRateButton.setTextColor(Color.WHITE)
	fullscreenRateButton.textSize = 14f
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
/**
 * Each overlay piece is created once, guarded by its null field, so repeated syncs only restack
 * and refresh them. The transparent full-size tap layer comes first and the bars, centre button
 * and swipe hint are added above it.
 */
fun ensureAndroidControlOverlay(session: AndroidPlayerSession, container: FrameLayout) {
	val activity = UTSAndroid.getUniActivity() ?: return
	if (session.tapLayerView == null) {
		val tapLayer = FrameLayout(activity)
		tapLayer.setBackgroundColor(Color.TRANSPARENT)
		// A clickable full-size layer consumes touches over the video, so they reach
		// AndroidOverlayTouchListener and not the page below.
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
		titleView.setTextColor(Color.WHITE)
		titleView.textSize = 15f
		titleView.gravity = Gravity.CENTER_VERTICAL
		titleView.setSingleLine(true)
		titleView.ellipsize = TextUtils.TruncateAt.END
		session.titleView = titleView
		val titleParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		// Provisional margins; layoutAndroidFullscreenTopBar replaces these params on every
		// refresh.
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
		val timeView = TextView(activity)
		timeView.setTextColor(Color.WHITE)
		timeView.textSize = 14f
		timeView.gravity = Gravity.CENTER_VERTICAL
		timeView.setSingleLine(true)
		timeView.setPadding(0, 0, 0, 0)
		session.currentTimeView = timeView
		controlBar.addView(timeView)
		val rateButton = TextView(activity)
		rateButton.setTextColor(Color.WHITE)
		rateButton.textSize = 14f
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
	// The fullscreen bar lives in the same container as the inline bar;
	// updateAndroidControlOverlay shows one or the other.
	ensureAndroidFullscreenControlOverlay(session, container)
	if (session.centerPlayButtonView == null) {
		val centerPlayButton = createAndroidIconButton(session, "play", "ic_play")
		if (centerPlayButton != null) {
			// A 29 dp radius on a 58 dp square turns the button background into a circle.
			centerPlayButton.background = makeAndroidRoundedDrawable(Color.argb(112, 0, 0, 0), 29, session)
			session.centerPlayButtonView = centerPlayButton
			val centerParams = FrameLayout.LayoutParams(dp(session, 58), dp(session, 58))
			centerParams.gravity = Gravity.CENTER
			container.addView(centerPlayButton, centerParams)
		}
	}
	if (session.swipeHintView == null) {
		val swipeHint = TextView(activity)
		swipeHint.setTextColor(Color.WHITE)
		swipeHint.textSize = 20f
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
		// The last view brought forward ends on top, so the order from bottom to top is tap layer,
		// top bar, inline bar, fullscreen bar, centre button, swipe hint.
		session.swipeHintView!!.bringToFront()
	}
	// Visibility, text and positions of the new views are only set by this refresh.
	updateAndroidControlOverlay(session)
}
fun updateAndroidSeekBarProgress(seekBar: SeekBar?, controlsVisible: Boolean, session: AndroidPlayerSession, duration: Number, currentTime: Number) {
	if (seekBar == null) {
		return
	}
	// The bar accepts touches only while shown, with progress gestures allowed and a known
	// duration.
	seekBar.isEnabled = controlsVisible && session.enableProgressGesture && (duration > 0)
	if (session.progressDragging) {
		return
	}
	// While the user drags, the thumb is left where the finger is; otherwise 30 s of 120 s gives
	// 250 of 1000.
	seekBar.progress = if (duration > 0) Math.round(Math.min(1, Math.max(0, currentTime / duration)) * 1000).toInt() else 0
}
/**
 * Before the container is measured its width is 0, so the last known inline or applied rect width
 * stands in.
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
	// The pending flag merges repeated requests into one retry about a frame later; it is cleared
	// when the retry runs or when a layout finds a usable width.
	if (session.normalControlRelayoutPending) {
		return
	}
	session.normalControlRelayoutPending = true
	val targetId = session.playerId
	val seq = session.seq
	setTimeout(fun() {
		runOnMainThread(fun(_: Any?) {
			val currentSession = playerSessionMap.get(targetId) ?: return
			currentSession.normalControlRelayoutPending = false
			// The pending flag is cleared before the seq check, so a retry dropped after a reload
			// does not block later retries.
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
/**
 * Lays out the 92 dp inline bar in pixels: the progress bar at 12 dp from its top and a row of 42
 * dp buttons at 38 dp, with play on the left, fullscreen on the right, and time and rate between
 * them.
 */
fun layoutAndroidNormalControlBar(session: AndroidPlayerSession, controlsVisible: Boolean, state: String, currentTime: Number, duration: Number) {
	val controlBar = session.controlBarView ?: return
	val container = session.containerView ?: return
	val heightPx = dp(session, 92)
	val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
	params.gravity = Gravity.BOTTOM
	controlBar.layoutParams = params
	val fullscreenVisual = isAndroidFullscreenVisual(session)
	val shouldDisplay = controlsVisible && !fullscreenVisual
	val width = readAndroidNormalControlWidth(session, container)
	// An unmeasured container hides the bar and asks for a retry instead of laying out with width
	// 0.
	if (width <= 0) {
		controlBar.visibility = View.GONE
		if (shouldDisplay) {
			requestAndroidNormalControlRelayout(session)
		}
		return
	}
	session.normalControlRelayoutPending = false
	controlBar.visibility = if (shouldDisplay) View.VISIBLE else View.GONE
	val inset = dp(session, 12).toFloat()
	val progressHorizontalPadding = dp(session, 6).toFloat()
	// The track inside the SeekBar padding spans inset to width minus inset: width 1080 px at
	// density 3 gives inset 36, padding 18 and bar width 1080 - 72 + 36 = 1044, placed at left 18.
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
		session.currentTimeView!!.textSize = 14f
		val fullscreenButtonX = Math.max(0, width - inset - rowButtonSize.toFloat())
		val rateWidth = dp(session, 60)
		// Left edge reserved for the rate button: 8 dp left of the fullscreen button when shown,
		// otherwise against the right inset.
		val rateReservedLeft = if (session.showFullscreenBtn) fullscreenButtonX - dp(session, 8).toFloat() - rateWidth.toFloat() else width - inset - rateWidth.toFloat()
		val timeX = dp(session, 41).toFloat()
		// The time label is as wide as its text but capped to end 8 dp before the rate slot, with
		// 96 dp as the floor.
		val timeWidth = clampAndroidMeasuredWidth(session, measureAndroidTextWidth(session.currentTimeView, timeText, session, 96, 4), rateReservedLeft - timeX - dp(session, 8).toFloat(), 96)
		setAndroidFrameChildLayout(session.currentTimeView, timeWidth, rowButtonSize, timeX, rowTop)
	}
	val showFullscreenButton = session.showFullscreenBtn
	val fullscreenX = Math.max(0, width - inset - rowButtonSize.toFloat())
	setAndroidFrameChildLayout(session.fullscreenButtonView, rowButtonSize, rowButtonSize, fullscreenX, rowTop)
	applyAndroidIconButton(session.fullscreenButtonView, session, "ic_fullscreen")
	setAndroidIconButtonVisualSize(session.fullscreenButtonView, session, 42, 42, 23, 23)
	if (session.fullscreenButtonView != null) {
		session.fullscreenButtonView!!.visibility = if (showFullscreenButton) View.VISIBLE else View.GONE
		// A disabled fullscreen button stays visible at 45 percent opacity and ignores clicks.
		session.fullscreenButtonView!!.isEnabled = showFullscreenButton && !session.fullscreenDisabled
		session.fullscreenButtonView!!.alpha = if (session.fullscreenDisabled) 0.45f else 1f
	}
	if (session.rateButtonView != null) {
		session.rateButtonView!!.text = formatAndroidControlRateText(session.playbackRate)
		session.rateButtonView!!.textSize = 14f
		val rateWidth = dp(session, 60)
		var estimatedTimeRight = dp(session, 96) + dp(session, 41).toFloat()
		if (session.currentTimeView != null) {
			// Uses the width just given to the time label, so the rate button can never overlap
			// the time text.
			estimatedTimeRight = dp(session, 41).toFloat() + session.currentTimeView!!.layoutParams.width.toFloat()
		}
		val rateLeft = if (showFullscreenButton) fullscreenX - dp(session, 8).toFloat() - rateWidth.toFloat() else width - inset - rateWidth.toFloat()
		val minimumRateLeft = estimatedTimeRight + dp(session, 8)
		// The rate button sits at its preferred slot but is pushed right past the time label, and
		// then capped at the right inset: preferred 700, time ends at 760 plus 24 gives 784, cap
		// 984, so 784 is used.
		val finalRateLeft = Math.min(Math.max(0, width - inset - rateWidth.toFloat()), Math.max(minimumRateLeft, rateLeft))
		setAndroidFrameChildLayout(session.rateButtonView, rateWidth, rowButtonSize, finalRateLeft, rowTop)
	}
}

// Tap and swipe handling on the overlay, and the rate panel layout and its buttons.

fun clearAndroidSingleTapTimer(session: AndroidPlayerSession) {
	// Bumping the seq also voids a timer that has already fired but whose main-thread block has
	// not run yet; -1 means no timer is pending.
	session.singleTapTimerSeq = (session.singleTapTimerSeq + 1);
	if (!numberEquals(session.singleTapTimer, -1)) {
		clearTimeout(session.singleTapTimer);
		session.singleTapTimer = -1;
	}
}

/**
 * x and y are the tap position; a second tap counts as a double tap only relative to the last
 * stored single tap.
 */
fun handleAndroidOverlayTap(session: AndroidPlayerSession, x: Number, y: Number) {
	val now = readAndroidNowMs();
	// The proximity limit is 18 dp on each axis, 54 px at density 3.
	val threshold = dp(session, 18).toDouble();
	val dx = (x - session.lastTapX);
	val dy = (y - session.lastTapY);
	val nearLastTap = (Math.abs(dx) <= threshold && Math.abs(dy) <= threshold);
	// A double tap needs both a gap of at most 280 ms and a second tap within 18 dp of the first
	// on each axis.
	if (session.lastTapTime > 0 && (now - session.lastTapTime) <= ANDROID_DOUBLE_TAP_MS && nearLastTap) {
		clearAndroidSingleTapTimer(session);
		// Resetting lastTapTime means a third quick tap starts a new sequence rather than another
		// double tap.
		session.lastTapTime = 0;
		showAndroidControls(session);
		if (readPlayerState(session) == "playing") {
			pauseAndroidPlayer(session.playerId, true, "overlay-double-tap-pause");
		} else {
			playAndroidPlayer(session.playerId, "overlay-double-tap-play");
		}
		// Double tap always shows the centre button briefly as feedback, even when controls are
		// otherwise hidden.
		showAndroidCenterFeedback(session);
		return;
	}
	session.lastTapTime = now;
	session.lastTapX = x;
	session.lastTapY = y;

	// 单击切换控件必须延迟执行。
	clearAndroidSingleTapTimer(session);
	// clearAndroidSingleTapTimer already bumped the seq; this second bump gives the new timer its
	// own value, so a double tap arriving within 280 ms bumps it again and the pending toggle sees
	// a mismatch and does nothing.
	session.singleTapTimerSeq = (session.singleTapTimerSeq + 1);
	val tapSeq = session.singleTapTimerSeq;
	session.singleTapTimer = setTimeout({
		runOnMainThread {
			// A disposed session is no longer in the map, so a late toggle is dropped.
			val currentSession = playerSessionMap.get(session.playerId);
			if (currentSession != null) {
				if (numberEquals(currentSession.singleTapTimerSeq, tapSeq)) {
					currentSession.singleTapTimer = -1;
					toggleAndroidControls(currentSession);
				}
			}
		};
	}, ANDROID_DOUBLE_TAP_MS);
}

/**
 * Offsets are measured from touchDownX and touchDownY, and the seek target from swipeStartTime,
 * all stored on the session.
 */
fun updateAndroidSwipeSeek(session: AndroidPlayerSession, x: Number, y: Number, width: Number) {
	if (!session.enableProgressGesture) {
		return;
	}
	val duration = readDurationSeconds(session.player);
	if (!(duration > 0) || !(width > 0)) {
		return;
	}
	val dx = (x - session.touchDownX);
	val dy = (y - session.touchDownY);
	val minDistance = Math.max(dp(session, ANDROID_SWIPE_MIN_DISTANCE).toDouble(), 1);
	// A swipe starts only once horizontal movement reaches 10 dp and exceeds vertical movement;
	// after that every move updates the target, whatever its direction.
	if (!session.swiping && (Math.abs(dx) < minDistance || Math.abs(dx) < Math.abs(dy))) {
		return;
	}
	if (!session.swiping) {
		// Starting a swipe cancels a progress drag, forces the controls on, closes the rate panel
		// and stops auto-hide, so the hint and time stay visible.
		session.swiping = true;
		session.progressDragging = false;
		session.controlsVisible = true;
		session.ratePanelVisible = false;
		clearAndroidAutoHideTimer(session);
	}
	// Scaled by 0.25 of the duration per full width, so dragging across the whole view on a 600 s
	// video moves 150 s.
	val delta = ((dx / width) * duration * ANDROID_SWIPE_SEEK_FACTOR);
	// Target is clamped to the video: start 100 s with a delta of -120 gives 0, and a target
	// beyond the duration gives the duration.
	session.swipeSeekTime = Math.min(duration, Math.max(0, (session.swipeStartTime + delta)));
	updateAndroidControlOverlay(session);
}

fun finishAndroidSwipeSeek(session: AndroidPlayerSession, shouldSeek: Boolean) {
	val wasSwiping = session.swiping;
	val targetTime = session.swipeSeekTime;
	session.swiping = false;
	session.progressDragging = false;
	// Nothing is seeked if the touch never became a swipe, or if the caller passes false to
	// cancel.
	if (wasSwiping && shouldSeek) {
		seekAndroidPlayer(session.playerId, targetTime);
	}
	updateAndroidControlOverlay(session);
	resetAndroidAutoHideIfNeeded(session);
}

fun createAndroidRateOptionButton(session: AndroidPlayerSession, rate: Number): TextView? {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return null;
	}
	val button = TextView(activity);
	button.gravity = Gravity.CENTER;
	button.textSize = 14f;
	button.setOnClickListener(AndroidRateClickListener(session.playerId, rate));
	return button;
}

/**
 * In fullscreen the panel goes into the player container, which may be rotated, so it turns with
 * the video; inline it goes into the decor view so it can span the whole page.
 */
fun readAndroidRatePanelHost(session: AndroidPlayerSession): ViewGroup? {
	if (isAndroidFullscreenVisual(session) && session.containerView != null) {
		return session.containerView as ViewGroup;
	}
	return getRootContainer();
}

/**
 * A view can have only one parent, so it is detached from the old host before being added to the
 * new one; when the parent is unchanged only the layout params are replaced.
 */
fun attachAndroidViewToParent(view: View, parent: ViewGroup, params: FrameLayout.LayoutParams) {
	val currentParent = view.getParent();
	if (currentParent != parent) {
		if (currentParent != null) {
			(currentParent as ViewGroup).removeView(view);
		}
		parent.addView(view, params);
	} else {
		view.setLayoutParams(params);
	}
}

/**
 * Shade and panel are created once and re-attached to the current host on each call, so they move
 * when the player enters or leaves fullscreen.
 */
fun ensureAndroidRatePanel(session: AndroidPlayerSession) {
	val activity = UTSAndroid.getUniActivity();
	val parent = readAndroidRatePanelHost(session);
	if (activity == null || parent == null) {
		return;
	}
	if (session.rateShadeView == null) {
		val shade = FrameLayout(activity);
		shade.setClickable(true);
		// Tapping the dim shade outside the panel sends the "close-rate" action.
		shade.setOnClickListener(AndroidControlClickListener(session.playerId, "close-rate"));
		session.rateShadeView = shade;
	}
	attachAndroidViewToParent(session.rateShadeView!!, parent, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	if (session.ratePanelView == null) {
		val panel = FrameLayout(activity);
		// A clickable panel consumes taps on its empty area, so they do not fall through to the
		// shade and close it.
		panel.setClickable(true);
		session.ratePanelView = panel;
		val title = TextView(activity);
		title.text = "倍速";
		title.gravity = Gravity.CENTER;
		title.textSize = 18f;
		title.setTextColor(Color.rgb(51, 51, 51));
		session.rateTitleView = title;
		panel.addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(session, 48)));
		session.rate075ButtonView = createAndroidRateOptionButton(session, 0.75);
		session.rate100ButtonView = createAndroidRateOptionButton(session, 1);
		session.rate125ButtonView = createAndroidRateOptionButton(session, 1.25);
		session.rate150ButtonView = createAndroidRateOptionButton(session, 1.5);
		session.rate175ButtonView = createAndroidRateOptionButton(session, 1.75);
		session.rate200ButtonView = createAndroidRateOptionButton(session, 2);
		if (session.rate075ButtonView != null) {
			panel.addView(session.rate075ButtonView!!);
		}
		if (session.rate100ButtonView != null) {
			panel.addView(session.rate100ButtonView!!);
		}
		if (session.rate125ButtonView != null) {
			panel.addView(session.rate125ButtonView!!);
		}
		if (session.rate150ButtonView != null) {
			panel.addView(session.rate150ButtonView!!);
		}
		if (session.rate175ButtonView != null) {
			panel.addView(session.rate175ButtonView!!);
		}
		if (session.rate200ButtonView != null) {
			panel.addView(session.rate200ButtonView!!);
		}
	}
	attachAndroidViewToParent(session.ratePanelView!!, parent, FrameLayout.LayoutParams(dp(session, 260), dp(session, 312)));
}

/**
 * Active option is the one equal to the current rate after normalising both. Fullscreen options
 * are transparent with white text and "1.0X"-style labels; inline ones are light grey chips with 4
 * dp corners.
 */
fun setRateOptionFrame(button: TextView?, session: AndroidPlayerSession, rate: Number, x: Number, y: Number, width: Number, height: Number, fullscreen: Boolean) {
	if (button == null) {
		return;
	}
	val normalized = normalizePlaybackRate(session.playbackRate);
	val target = normalizePlaybackRate(rate);
	val active = numberEquals(normalized, target);
	val background = if (fullscreen) Color.TRANSPARENT else if (active) Color.rgb(242, 246, 252) else Color.rgb(247, 247, 247);
	button.text = if (fullscreen) formatRate(rate) else formatNormalRateOptionText(rate);
	button.setTextColor(if (active) ANDROID_BLUE else (if (fullscreen) Color.WHITE else Color.rgb(51, 51, 51)));
	button.setBackground(makeAndroidRoundedDrawable(background, if (fullscreen) 0 else 4, session));
	val params = FrameLayout.LayoutParams(Math.round(width).toInt(), Math.round(height).toInt());
	params.leftMargin = Math.round(x).toInt();
	params.topMargin = Math.round(y).toInt();
	button.setLayoutParams(params);
}

/**
 * Fullscreen shows a 203 dp column pinned right at full height with the six options stacked and
 * centred; inline shows a 280 dp sheet at the bottom with a title and a 2x3 grid.
 */
fun layoutAndroidRatePanel(session: AndroidPlayerSession) {
	ensureAndroidRatePanel(session);
	val parent = getRootContainer();
	if (parent == null || session.rateShadeView == null || session.ratePanelView == null) {
		return;
	}
	val fullscreen = isAndroidFullscreenVisual(session);
	val visualWidth = if (fullscreen) readAndroidFullscreenContentWidth(session, parent) else parent.getWidth();
	val visualHeight = if (fullscreen) readAndroidFullscreenContentHeight(session, parent) else parent.getHeight();
	// An unmeasured root leaves the panel untouched until a later refresh.
	if (!(visualWidth > 0) || !(visualHeight > 0)) {
		return;
	}
	// A hidden player also hides an open panel.
	val visible = (session.ratePanelVisible && session.visible);
	session.rateShadeView!!.setVisibility(if (visible) View.VISIBLE else View.GONE);
	session.ratePanelView!!.setVisibility(if (visible) View.VISIBLE else View.GONE);
	if (!visible) {
		return;
	}
	session.rateShadeView!!.setBackgroundColor(if (fullscreen) Color.argb(46, 0, 0, 0) else Color.argb(92, 0, 0, 0));
	val panelParams = FrameLayout.LayoutParams(if (fullscreen) dp(session, 203) else (Math.round(visualWidth).toInt()), if (fullscreen) FrameLayout.LayoutParams.MATCH_PARENT else dp(session, 280));
	panelParams.gravity = if (fullscreen) Gravity.RIGHT else Gravity.BOTTOM;
	session.ratePanelView!!.setLayoutParams(panelParams);
	session.ratePanelView!!.setBackground(makeAndroidRoundedDrawable(if (fullscreen) Color.argb(194, 0, 0, 0) else Color.WHITE, if (fullscreen) 0 else 12, session));
	val panelWidth: Number = if (fullscreen) dp(session, 203) else (visualWidth);
	if (session.rateTitleView != null) {
		session.rateTitleView!!.setVisibility(if (fullscreen) View.GONE else View.VISIBLE);
		session.rateTitleView!!.setTextColor(Color.rgb(51, 51, 51));
		val titleParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, if (fullscreen) dp(session, 72) else dp(session, 44));
		titleParams.topMargin = if (fullscreen) dp(session, 18) else dp(session, 10);
		session.rateTitleView!!.setLayoutParams(titleParams);
	}
	if (fullscreen) {
		val buttonHeight: Number = dp(session, 52);
		// Options are centred vertically: height 1080 px at density 2 gives buttons of 104, a
		// column of 624 and start (1080 - 624) / 2 = 228, but never above 42 dp (84 px).
		val start = Math.max(dp(session, 42), (visualHeight - buttonHeight * 6) / 2);
		setRateOptionFrame(session.rate075ButtonView, session, 0.75, 0, start, panelWidth, buttonHeight, true);
		setRateOptionFrame(session.rate100ButtonView, session, 1, 0, start + buttonHeight, panelWidth, buttonHeight, true);
		setRateOptionFrame(session.rate125ButtonView, session, 1.25, 0, start + buttonHeight * 2, panelWidth, buttonHeight, true);
		setRateOptionFrame(session.rate150ButtonView, session, 1.5, 0, start + buttonHeight * 3, panelWidth, buttonHeight, true);
		setRateOptionFrame(session.rate175ButtonView, session, 1.75, 0, start + buttonHeight * 4, panelWidth, buttonHeight, true);
		setRateOptionFrame(session.rate200ButtonView, session, 2, 0, start + buttonHeight * 5, panelWidth, buttonHeight, true);
	} else {
		val padding: Number = dp(session, 12);
		val gap: Number = dp(session, 15);
		// Two columns split the width after padding and gap: 1080 px at density 3 gives (1080 - 72
		// - 45) / 2 = 481.5 px per button.
		val width = ((panelWidth - padding * 2 - gap) / 2);
		val height: Number = dp(session, 41);
		val top: Number = dp(session, 82);
		val rowGap: Number = dp(session, 56);
		val leftColumnX = padding;
		val rightColumnX = padding + width + gap;
		setRateOptionFrame(session.rate075ButtonView, session, 0.75, leftColumnX, top, width, height, false);
		setRateOptionFrame(session.rate100ButtonView, session, 1, rightColumnX, top, width, height, false);
		setRateOptionFrame(session.rate125ButtonView, session, 1.25, leftColumnX, top + rowGap, width, height, false);
		setRateOptionFrame(session.rate150ButtonView, session, 1.5, rightColumnX, top + rowGap, width, height, false);
		setRateOptionFrame(session.rate175ButtonView, session, 1.75, leftColumnX, top + rowGap * 2, width, height, false);
		setRateOptionFrame(session.rate200ButtonView, session, 2, rightColumnX, top + rowGap * 2, width, height, false);
	}
	session.rateShadeView!!.bringToFront();
	session.ratePanelView!!.bringToFront();
}

/**
 * Auto-hide is stopped while the panel is open; closeAndroidRatePanel re-arms it.
 */
fun openAndroidRatePanel(session: AndroidPlayerSession) {
	session.controlsVisible = true;
	session.ratePanelVisible = true;
	clearAndroidAutoHideTimer(session);
	updateAndroidControlOverlay(session);
}

fun readDurationSeconds(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	val duration = player.getDuration()
	// ExoPlayer returns C.TIME_UNSET, a negative value, while the duration is unknown, which
	// becomes 0 here.
	if (duration <= 0) {
		return 0
	}
	return duration / 1000.0
}

fun readCurrentSeconds(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	val current = player.getCurrentPosition()
	// Any position of 0 or less, including before preparation, reports 0 seconds.
	if (current <= 0) {
		return 0
	}
	return current / 1000.0
}

fun readBufferedEndSeconds(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	val buffered = player.getBufferedPosition()
	if (buffered <= 0) {
		return 0
	}
	val bufferedSeconds = buffered / 1000.0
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
	// The video size is 0x0 until the first frame size is known, which the layout and metadata
	// code treat as unknown.
	return player.getVideoSize().width.toFloat()
}

fun readVideoHeight(player: ExoPlayer?): Number {
	if (player == null) {
		return 0
	}
	return player.getVideoSize().height.toFloat()
}

/**
 * Maps ExoPlayer states to plugin state names. READY while not playing is "paused" only if the
 * session last recorded a pause, otherwise "ready"; IDLE falls back to session.state, such as
 * "loading" or "error".
 */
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
		if (session.state == "paused") {
			return "paused"
		}
		return "ready"
	}
	return session.state
}

/**
 * Logs only while a seek is being traced, that is between seekAndroidPlayer and the first ready
 * report.
 */
fun logAndroidSeekBufferingStart(session: AndroidPlayerSession, reason: String): Unit {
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
	val waitingMs: Number = if (session.waitingStartedAtMs > 0) Math.max(0, now - session.waitingStartedAtMs) else 0
	console.log("[GY-Android][UTS] seek buffering end id=${session.playerId}" +
		" trace=${session.seekTraceId.toString(10)}" +
		" stage=${stage}" +
		" target=${session.seekTargetSeconds.toString(10)}" +
		" current=${readCurrentSeconds(player).toString(10)}" +
		" bufferedEnd=${readBufferedEndSeconds(player).toString(10)}" +
		" elapsedMs=${Math.max(0, now - session.seekStartedAtMs).toString(10)}" +
		" waitingMs=${waitingMs.toString(10)}" +
		" playbackState=${describeAndroidPlaybackState(player)}" +
		" playWhenReady=${player != null && player.getPlayWhenReady()}" +
		" rate=${session.playbackRate.toString(10)}")
	// Clearing the trace means only the first ready after a seek logs an end line.
	session.seekStartedAtMs = 0
	session.seekTargetSeconds = -1
}

/**
 * Screen stays on only while the player is visible, in an active state, and set to play when
 * ready: "waiting" during playback keeps it on, but a paused or ended player never does.
 */
fun shouldKeepAndroidScreenOn(session: AndroidPlayerSession): Boolean {
	val player = session.player
	if (player != null && session.visible && session.state != "paused" && session.state != "ended" && session.state != "error" && session.state != "idle") {
		return player.getPlayWhenReady()
	}
	return false
}

/**
 * Set on both container and texture view; the log line appears only when the value actually
 * changes.
 */
fun setAndroidKeepScreenOn(session: AndroidPlayerSession, keep: Boolean, reason: String): Unit {
	val changed = session.keepScreenOn != keep
	session.keepScreenOn = keep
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

fun syncAndroidKeepScreenOn(session: AndroidPlayerSession, reason: String): Unit {
	setAndroidKeepScreenOn(session, shouldKeepAndroidScreenOn(session), reason)
}

/**
 * The overlay is refreshed before the callback check, so visuals update even when no callback is
 * set. The detail sends the rate under both "playbackRate" and "rate".
 */
fun emitAndroidEvent(session: AndroidPlayerSession, type: String): Unit {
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
 * Unlike the other emitters this does not refresh the overlay; direction is "horizontal" in
 * fullscreen and empty otherwise.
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

/**
 * Adds fullscreen diagnostics to the usual detail: strategy, phase, root size, container rotation,
 * time since the transition started, and the fallback reason.
 */
fun emitAndroidFullscreenChangeEvent(session: AndroidPlayerSession, fullScreen: Boolean): Unit {
	updateAndroidControlOverlay(session)
	val callback = session.callback ?: return
	val player = session.player
	val currentTime = readCurrentSeconds(player)
	val duration = readDurationSeconds(player)
	val state = readPlayerState(session)
	val rootContainer = getRootContainer()
	val containerView = session.containerView
	val elapsedMs: Number = if (session.transitionStartedAtMs > 0) Math.max(0, readAndroidNowMs() - session.transitionStartedAtMs) else 0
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

/**
 * Sent at the start and end of transitions and does not refresh the overlay.
 */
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

/**
 * Reports buffering at most when the buffered end has moved by 0.5 s or more since the last
 * report, unless forced: last 10.2, now 10.5 is skipped, 10.8 is sent and becomes the new mark.
 */
fun emitAndroidProgressIfNeeded(session: AndroidPlayerSession, force: Boolean = false): Unit {
	val callback = session.callback ?: return
	val player = session.player
	val bufferedEnd = readBufferedEndSeconds(player)
	val duration = readDurationSeconds(player)
	if (bufferedEnd <= 0 && duration <= 0) {
		return
	}
	var bufferedDelta = bufferedEnd - session.lastBufferedEnd
	if (bufferedDelta < 0) {
		// The absolute difference is used, so a buffered end that shrinks after a seek or reload
		// also counts.
		bufferedDelta = 0 - bufferedDelta
	}
	// Only report when the buffered end moved by at least half a second, unless forced.
	if (!force && bufferedDelta < 0.5) {
		return
	}
	session.lastBufferedEnd = bufferedEnd
	var percent: Number = 0
	if (duration > 0) {
		// 30 s buffered of 120 s gives 25, clamped to 0-100; with an unknown duration the percent
		// stays 0.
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

/**
 * Main entry point: settings are stored right away on the calling thread, and the view, player and
 * media work is posted to the main thread. A new src counts as a reload, which bumps seq and
 * resets all per-media flags and timers.
 */
fun syncNativeVideoPlayer(playerId: String, src: String, top: Number, left: Number, width: Number, height: Number, initialTime: Number, autoplay: Boolean, loop: Boolean, muted: Boolean, objectFit: String, title: String, showBackBtn: Boolean, showMoreBtn: Boolean, showCenterPlayBtn: Boolean, showControls: Boolean, showFullscreenBtn: Boolean, enableProgressGesture: Boolean, callback: (event: Any) -> Unit, fullscreenDisabled: Boolean) {
	val session = getOrCreatePlayerSession(playerId)
	val density = readDisplayDensity()
	val requestedRect = createRequestedRect(top, left, width, height)
	val appliedRect = createAppliedRect(requestedRect, density)
	val reloadNeeded = session.currentSrc != src
	// 切换视频时直接提升 transitionSeq，让旧退出回调自动失效。
	val shouldInvalidateFullscreenTransition = reloadNeeded && session.fullscreenPhase != "inline"
	if (shouldInvalidateFullscreenTransition) {
		clearAndroidFullscreenTransitionTimer(session)
		session.transitionSeq = session.transitionSeq + 1
	}
	// These fields are written before the main-thread block runs, so calls arriving in between
	// already see the newest settings.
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
		session.pendingNormalRectRevision = session.pendingNormalRectRevision + 1
	}
	if (reloadNeeded) {
		// The seq bump voids pending time-update ticks, seek callbacks and relayout retries queued
		// for the previous source.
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
	val seq = session.seq
	runOnMainThread {
		val latest = playerSessionMap.get(session.playerId)
		// Drops this posted block if a later sync changed seq or src, or if the session was
		// disposed; same-src resyncs keep seq, so each of them runs.
		if (latest == null || !numberEquals(latest.seq, seq) || latest.currentSrc != src) {
			return@runOnMainThread
		}
		// 切换视频时，如果会话仍处于全屏，先整体复位全屏状态。
		if (shouldInvalidateFullscreenTransition && latest.fullscreenPhase != "inline") {
			forceResetAndroidFullscreen(latest, "src-change", true)
		}
		if (!ensurePlayerViews(latest, appliedRect)) {
			return@runOnMainThread
		}
		// Muted and loop are reapplied on every sync, even when the media is not reloaded.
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
				latest.containerView?.visibility = View.VISIBLE
				latest.textureView?.visibility = View.VISIBLE
			}
			updateAndroidControlOverlay(latest)
			// startTimeUpdateTimer stops any existing tick first, so repeated syncs keep a single
			// 500 ms chain.
			startTimeUpdateTimer(latest, seq)
		}
		maybeApplyAndroidAutoFullscreen(latest, "native-sync")
	}
}

/**
 * Bumps seq and transitionSeq at once so every pending tick, seek callback and fullscreen poll is
 * ignored, then removes the id from both maps; the full teardown follows on the main thread.
 */
fun disposeNativeVideoPlayer(playerId: String) {
	val normalizedPlayerId = normalizePlayerId(playerId)
	val session = playerSessionMap.get(normalizedPlayerId)
	if (session == null) {
		console.log("[GY-Android][UTS] media3 dispose skipped, id=" + normalizedPlayerId)
		return
	}
	session.seq = session.seq + 1
	clearAndroidFullscreenTransitionTimer(session)
	session.transitionSeq = session.transitionSeq + 1
	// With a phase other than "inline", the main-thread block below always passes through
	// forceResetAndroidFullscreen.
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
		// The session is already out of the map, but these emitters take the session object
		// directly, so the final timeupdate, pause and disposed events still reach the callback.
		emitTimeUpdate(session)
		if (session.player != null) {
			session.player!!.pause()
			emitStateChange(session, "paused")
			emitAndroidReasonEvent(session, "pause", "dispose")
		}
		// removePlayerViews clears the video surface while the player still exists; release
		// follows afterwards.
		removePlayerViews(session)
		if (session.player != null) {
			session.player!!.release()
			session.player = null
		}
		session.state = "idle"
		emitAndroidEvent(session, "disposed")
		// The callback is dropped only after the disposed event, so nothing further reaches the
		// caller.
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
		// Fullscreen is reset before the visibility check, so even an already hidden player leaves
		// fullscreen.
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
		// pauseAndroidPlayer looks the session up by id, which works because hiding keeps it
		// registered.
		pauseAndroidPlayer(normalizedPlayerId, true, "hide")
		session.visible = false
		emitAndroidEvent(session, "hidden")
		console.log("[GY-Android][UTS] media3 hidden, id=" + normalizedPlayerId)
	}
}

/**
 * Fullscreen requests may come from any thread, and these wrappers move them to the main thread,
 * where the view changes happen.
 */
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
	// May create a session before any sync; with no container view yet,
	// maybeApplyAndroidAutoFullscreen then does nothing until a sync builds one.
	val session = getOrCreatePlayerSession(playerId)
	runOnMainThread {
		// Only when the file-level flag, the request and a large screen all agree; otherwise the monitor stops.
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
		return 0
	}
}

fun pingNativeVideoPlayerByJs(): String {
	return pingNativeVideoPlayer()
}

fun syncNativeVideoPlayerByJs(playerId: String, src: String, top: Number, left: Number, width: Number, height: Number, initialTime: Number, autoplay: Boolean, loop: Boolean, muted: Boolean, objectFit: String, title: String, showBackBtn: Boolean, showMoreBtn: Boolean, showCenterPlayBtn: Boolean, showControls: Boolean, showFullscreenBtn: Boolean, enableProgressGesture: Boolean, callback: UTSCallback, fullscreenDisabled: Boolean = false) {
	// 首次调用时缓存 JS 回调包装，之后复用同一个函数对象。
	syncNativeVideoPlayer(playerId, src, top, left, width, height, initialTime, autoplay, loop, muted, objectFit, title, showBackBtn, showMoreBtn, showCenterPlayBtn, showControls, showFullscreenBtn, enableProgressGesture, (callback.fnJS ?: run {
		// Wraps the bridge callback in a plain Kotlin function that forwards each event to
		// callback.invoke.
		callback.fnJS = fun(event: Any): Unit {
			callback.invoke(event)
		}
		callback.fnJS
	}) as (event: Any) -> Unit, fullscreenDisabled)
}

/**
 * The remaining ByJs functions forward their arguments unchanged to the functions above.
 */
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

/**
 * Starts at most one listener per session, and only when the module flag, the session setting and
 * the large-screen test all pass. The listener is created with the playerId.
 */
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
	if (session.autoOrientationListener != null) {
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return
	}
	val listener = AndroidPlayerOrientationListener(activity, session.playerId)
	// A listener that cannot read the sensor is disabled and not stored, so a later call may try
	// again.
	if (!listener.canDetectOrientation()) {
		console.warn("[GY-Android][UTS] auto fullscreen orientation unavailable, id=" + session.playerId)
		listener.disable()
		return
	}
	session.autoOrientationListener = listener
	listener.enable()
	console.log("[GY-Android][UTS] auto fullscreen monitor started, id=" + session.playerId + " smallestScreenWidthDp=" + readAndroidSmallestScreenWidthDp().toString(10))
}

/**
 * Portrait only ever exits a fullscreen entered by the sensor, so a manual fullscreen survives
 * turning the device. Landscape enters fullscreen unless suppressed, disabled, in multi-window,
 * already fullscreen, or there is no container or source yet.
 */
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
	// Both enter and exit stamp autoLastActionAtMs, so nothing happens within 800 ms of the last
	// automatic action.
	if ((now - session.autoLastActionAtMs) < ANDROID_AUTO_ORIENTATION_COOLDOWN_MS) {
		return
	}
	if (session.autoPhysicalOrientation == "portrait") {
		// Turning back to portrait lifts the suppression set by a manual exit, so the next
		// landscape turn can enter again.
		session.autoReentrySuppressed = false
		// No exit is started while a system exit is already in progress.
		if (session.fullscreenEntryOrigin == "sensor" && session.fullscreenPhase != "inline" && session.fullscreenPhase != "exiting-system") {
			session.autoLastActionAtMs = now
			console.log("[GY-Android][UTS] auto fullscreen exit, id=" + session.playerId + " reason=" + reason)
			exitAndroidFullScreenWithOrigin(session.playerId, "sensor")
		}
		return
	}
	// An unconfirmed orientation (empty string) neither enters nor exits.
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
	if (session.fullscreenPhase != "inline" || session.isFullscreen) {
		return
	}
	if (session.containerView == null || session.currentSrc.length == 0) {
		return
	}
	// Stamped before the request, so the 800 ms cooldown also covers the transition this request
	// starts.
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
	// A dead-zone or flat reading drops the candidate, so the stability timer restarts from the
	// next clear reading.
	if (axis == "") {
		session.autoOrientationCandidate = ""
		session.autoOrientationCandidateStartedAtMs = 0
		return
	}
	// First reading: infer whether the device's natural axis is landscape from the current display orientation
	if (!session.autoNaturalLandscapeKnown) {
		val displayOrientation = readAndroidDisplayWindowOrientation()
		if (displayOrientation == "") {
			return
		}
		// A natural-axis reading with a landscape display means the device's natural orientation
		// is landscape, as on many tablets; a natural-axis reading with a portrait display means a
		// naturally portrait device.
		session.autoNaturalLandscape = if (axis == "natural-axis") {
			displayOrientation == "landscape"
		} else {
			displayOrientation != "landscape"
		}
		// Calibration runs once per monitor run; stopping the monitor clears it.
		session.autoNaturalLandscapeKnown = true
		console.log("[GY-Android][UTS] auto fullscreen orientation calibrated, id=" + session.playerId + " axis=" + axis + " display=" + displayOrientation + " naturalLandscape=" + session.autoNaturalLandscape)
	}
	// Natural-axis on a naturally portrait device means portrait and rotated-axis means landscape;
	// a naturally landscape device inverts both.
	val orientationName = if ((axis == "natural-axis") != session.autoNaturalLandscape) {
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
	// ms, a reading at 1200 waits and one at 1300 confirms.
	if ((now - session.autoOrientationCandidateStartedAtMs) < ANDROID_AUTO_ORIENTATION_STABLE_MS) {
		return
	}
	// A confirmed orientation equal to the current one triggers nothing, so a device held still
	// does not re-run the fullscreen logic on every reading.
	if (session.autoPhysicalOrientation == orientationName) {
		return
	}
	session.autoPhysicalOrientation = orientationName
	console.log("[GY-Android][UTS] auto fullscreen physical orientation confirmed, id=" + session.playerId + " orientation=" + orientationName + " sensor=" + orientation.toString(10))
	maybeApplyAndroidAutoFullscreen(session, "orientation-confirmed")
}

/**
 * SENSOR_LANDSCAPE lets either landscape direction follow the sensor. false is returned only when
 * the request throws or there is no activity, and the caller then completes entry in fallback
 * mode.
 */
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

/**
 * Restores the exact value captured at entry, and only if one was captured.
 */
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

/**
 * Used at the start of a system exit; completeAndroidSystemFullscreenExit later restores the exact
 * captured value once the layout has settled.
 */
fun requestAndroidPreviousVisualOrientation(session: AndroidPlayerSession) {
	if (!session.previousRequestedOrientationCaptured) {
		return
	}
	val activity = UTSAndroid.getUniActivity() ?: return
	// Only when previousAppOrientation is portrait is user portrait requested. Otherwise, or if that
	// request throws, the captured orientation is restored.
	if (!numberEquals(session.previousAppOrientation, Configuration.ORIENTATION_PORTRAIT)) {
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

/**
 * Margins place the container relative to the decor view; width and height are at least 1 px.
 */
fun createContainerLayoutParams(rect: AndroidPlayerRect): FrameLayout.LayoutParams {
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

/**
 * Longer side of the root, used as the width of the fake-landscape box: a 1080x2340 root gives
 * 2340 here and 1080 from the function below.
 */
fun readAndroidFullscreenLogicalWidth(rootContainer: ViewGroup?): Number {
	return Math.max(readAndroidRootWidth(rootContainer), readAndroidRootHeight(rootContainer))
}

fun readAndroidFullscreenLogicalHeight(rootContainer: ViewGroup?): Number {
	return Math.min(readAndroidRootWidth(rootContainer), readAndroidRootHeight(rootContainer))
}

fun isAndroidSystemLandscapeStrategy(session: AndroidPlayerSession): Boolean {
	return session.fullscreenStrategy == "system-landscape-large-screen"
}

/**
 * The system strategy rotates the window itself, so the real root size applies; the fake strategy
 * swaps the sides because the container is rotated instead.
 */
fun readAndroidFullscreenContentWidth(session: AndroidPlayerSession, rootContainer: ViewGroup?): Number {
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

/**
 * Centres the content box on the root: in fake mode on a 1080x2340 root, the 2340x1080 box gets
 * left margin -630 and top margin 630, and a 90 degree rotation about its centre then fills the
 * screen.
 */
fun createFullscreenLayoutParams(session: AndroidPlayerSession, rootContainer: ViewGroup): FrameLayout.LayoutParams {
	val rootWidth = readAndroidRootWidth(rootContainer)
	val rootHeight = readAndroidRootHeight(rootContainer)
	val contentWidth = Math.max(1, readAndroidFullscreenContentWidth(session, rootContainer))
	val contentHeight = Math.max(1, readAndroidFullscreenContentHeight(session, rootContainer))
	val params = FrameLayout.LayoutParams(Math.round(contentWidth).toInt(), Math.round(contentHeight).toInt())
	params.leftMargin = Math.round((rootWidth - contentWidth) / 2.0).toInt()
	params.topMargin = Math.round((rootHeight - contentHeight) / 2.0).toInt()
	return params
}

/**
 * Clipping is turned off in fullscreen because the fake box spills beyond the root horizontally
 * before it is rotated.
 */
fun applyAndroidRootFullscreenClip(rootContainer: ViewGroup, fullScreen: Boolean) {
	rootContainer.setClipChildren(!fullScreen)
	rootContainer.setClipToPadding(!fullScreen)
}

fun applyAndroidFullscreenVisualTransform(session: AndroidPlayerSession, container: FrameLayout, rootContainer: ViewGroup, fullScreen: Boolean) {
	// Inline layout clears any rotation and moves the pivot back to the top-left corner.
	if (!fullScreen) {
		container.setPivotX(0.0f)
		container.setPivotY(0.0f)
		container.setRotation(0.0f)
		return
	}
	val layoutWidth = Math.max(1, readAndroidFullscreenContentWidth(session, rootContainer))
	val layoutHeight = Math.max(1, readAndroidFullscreenContentHeight(session, rootContainer))
	// Pivot at the box centre, so rotation keeps the centred box in place on screen.
	container.setPivotX((layoutWidth / 2.0).toFloat())
	container.setPivotY((layoutHeight / 2.0).toFloat())
	// A portrait root is rotated by 90 degrees unless the system switches to landscape itself
	// Rotate only when the root is taller than it is wide.
	val shouldRotate = !isAndroidSystemLandscapeStrategy(session) && readAndroidRootHeight(rootContainer) > readAndroidRootWidth(rootContainer)
	container.setRotation(if (shouldRotate) 90.0f else 0.0f)
}

fun hasUsableRect(rect: AndroidPlayerRect): Boolean {
	return rect.width > 0 && rect.height > 0
}

/**
 * Returns a default AndroidPlayerRect when there is no root or it is not measured yet; callers
 * test the result with hasUsableRect.
 */
fun readRootContainerRect(rootContainer: ViewGroup?): AndroidPlayerRect {
	if (rootContainer == null) {
		return AndroidPlayerRect()
	}
	val rootWidth = rootContainer.getWidth().toFloat()
	val rootHeight = rootContainer.getHeight().toFloat()
	if (rootWidth <= 0 || rootHeight <= 0) {
		return AndroidPlayerRect()
	}
	return AndroidPlayerRect(0, 0, rootWidth, rootHeight)
}

/**
 * Both rects must be usable and every edge within tolerance: with 4 px, widths of 2560 and 2563
 * match but 2560 and 2565 do not.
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
	// In fallback fullscreen the video is always fitted whole, whatever objectFit says.
	val objectFit = if (session.fullscreenSystemFallback) {
		"contain"
	} else {
		session.objectFit
	}
	// With "fill", or with an unknown video size, the texture matches its parent and is
	// centred.
	if (objectFit == "fill" || videoWidth <= 0 || videoHeight <= 0) {
		val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		params.gravity = Gravity.CENTER
		return params
	}
	// Contain on a 1000x1000 parent with 1920x1080 video: the parent ratio 1 is below 1.78, so
	// height becomes 562.5, rounded to 563. Cover instead widens to about 1778 px and the
	// container clips the overflow.
	val videoRatio = videoWidth / videoHeight
	val parentRatio = parentWidth / parentHeight
	var targetWidth = parentWidth
	var targetHeight = parentHeight
	if (objectFit == "cover") {
		if (parentRatio > videoRatio) {
			targetHeight = parentWidth / videoRatio
		} else {
			targetWidth = parentHeight * videoRatio
		}
	} else {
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
	// A zero root measurement falls back to the rect's own size, so the texture is never sized
	// from 0.
	textureView.setLayoutParams(createTextureLayoutParams(session, if (width > 0) width else rect.width, if (height > 0) height else rect.height))
}

/**
 * Called once the video size is known; skipped during transitions because the container is then
 * mid-layout. Inline it sizes from lastRect.
 */
fun refreshAndroidTextureLayout(session: AndroidPlayerSession) {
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

/**
 * Floor of 1 px, so even dp(session, 0) returns 1.
 */
fun dp(session: AndroidPlayerSession, value: Number): Int {
	return toPx(value, session.density, 1)
}

/**
 * Hit-tests the thumb with an 18 dp radius: width 1044, padding 18 each side, progress 500/1000
 * gives thumb x 18 + 504 = 522, so a touch at 560 at density 3 (radius 54) counts as a hit.
 */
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
	val trackWidth = Math.max(1, width - start - end)
	val progress = Math.max(0, Math.min(seekBar.getProgress().toDouble(), max))
	val thumbX = start + trackWidth * progress / max
	val thumbRadius = dp(session, 18).toDouble()
	return Math.abs(touchX - thumbX) <= thumbRadius
}

/**
 * Pads to at least two digits: 5 gives "05" and 123 stays "123".
 */
fun twoDigits(value: Number): String {
	val n = Math.max(0, Math.floor(normalizeNumber(value))).toInt()
	if (n < 10) {
		return "0" + n
	}
	return n.toString()
}

// Android video player: fullscreen top bar and control bar layout, control overlay refresh,
// and the auto-hide and centre-feedback timers.

fun layoutAndroidFullscreenTopBar(session: AndroidPlayerSession, controlsVisible: Boolean): Unit {
	// Lays out the 48 dp fullscreen top bar: back button at the content inset, the more button
	// hidden at the right, and the title between them.
	val topBarView = session.topBarView
	val rootContainerForTopBar: ViewGroup? = getRootContainer()
	if (topBarView == null || rootContainerForTopBar == null) {
		return
	}
	val topBarHeight = dp(session, 48)
	val topBarParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topBarHeight)
	topBarParams.gravity = Gravity.TOP
	topBarView.setLayoutParams(topBarParams)
	topBarView.setPadding(0, 0, 0, 0)
	topBarView.setVisibility(if (controlsVisible && isAndroidFullscreenVisual(session)) View.VISIBLE else View.GONE)
	val rootContentWidth = readAndroidFullscreenContentWidth(session, rootContainerForTopBar)
	// The inset lines buttons up with a pillarboxed picture instead of the screen edges.
	val contentInset = readAndroidFullscreenContentInset(session)
	val buttonSize = dp(session, 44)
	val buttonTop = dp(session, 2)
	if (session.backButtonView != null) {
		val backParams = FrameLayout.LayoutParams(buttonSize, buttonSize)
		backParams.leftMargin = Math.round(contentInset).toInt()
		backParams.topMargin = buttonTop
		session.backButtonView!!.setLayoutParams(backParams)
		session.backButtonView!!.setVisibility(if (session.showBackBtn) View.VISIBLE else View.GONE)
		setAndroidIconButtonVisualSize(session.backButtonView, session, 44, 44, 18, 18)
	}
	// 更多按钮放到顶栏右上角，当前始终隐藏。
	if (session.moreButtonView != null) {
		val moreParams = FrameLayout.LayoutParams(buttonSize, buttonSize)
		val moreLeft = Math.max(0, (rootContentWidth - contentInset) - buttonSize.toFloat())
		moreParams.leftMargin = Math.round(moreLeft).toInt()
		moreParams.topMargin = buttonTop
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
		// Title width is the content width minus 48 dp on the left and 60 dp on the right beyond
		// the inset, never below 1 px.
		val titleWidth = Math.max(1, Math.round((rootContentWidth - titleLeft) - titleRight)).toInt()
		val titleParams = FrameLayout.LayoutParams(titleWidth, FrameLayout.LayoutParams.MATCH_PARENT)
		titleParams.leftMargin = Math.round(titleLeft).toInt()
		titleParams.topMargin = 0
		session.titleView!!.setLayoutParams(titleParams)
	}
}

/**
 * Lays out the 96 dp fullscreen bottom bar in pixels: progress bar at 10.5 dp, then a row at 48 dp
 * with play at the inset, time after 48 dp, rate, and the exit button at the right.
 */
fun layoutAndroidFullscreenControlBar(session: AndroidPlayerSession, controlsVisible: Boolean, state: String, currentTime: Number, duration: Number): Unit {
	val fullscreenControlBarView = session.fullscreenControlBarView
	val rootContainerForFullscreenControl: ViewGroup? = getRootContainer()
	if (fullscreenControlBarView == null || rootContainerForFullscreenControl == null) {
		return
	}
	val rootContentWidth = readAndroidFullscreenContentWidth(session, rootContainerForFullscreenControl)
	val fullscreenControlHeight = dp(session, 96)
	val fullscreenControlParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fullscreenControlHeight)
	fullscreenControlParams.gravity = Gravity.BOTTOM
	fullscreenControlBarView.setLayoutParams(fullscreenControlParams)
	fullscreenControlBarView.setVisibility(if (controlsVisible && isAndroidFullscreenVisual(session)) View.VISIBLE else View.GONE)
	val contentInset = readAndroidFullscreenContentInset(session)
	val buttonSize = dp(session, 44)
	val sideInset = dp(session, 7.5).toFloat()
	val progressLeftInset = contentInset + dp(session, 12).toFloat()
	val progressRightInset = contentInset + dp(session, 12).toFloat()
	// Track spans 12 dp inside the inset on each side, widened by the thumb inset on both sides:
	// content 2340 at density 3 with no inset gives 2340 - 72 + 45 = 2313 px, starting at 36 -
	// 22.5.
	val availableWidth = Math.max(1, ((rootContentWidth - progressLeftInset) - progressRightInset) + (2 * sideInset))
	val progressWidth = Math.round(availableWidth).toInt()
	val progressLeft = progressLeftInset - sideInset
	val progressTop = dp(session, 10.5).toFloat()
	val progressHeight = dp(session, 30)
	setAndroidFrameChildLayout(session.fullscreenProgressView, progressWidth, progressHeight, progressLeft, progressTop)
	updateAndroidSeekBarProgress(session.fullscreenProgressView, controlsVisible && isAndroidFullscreenVisual(session), session, duration, currentTime)
	val buttonTop = dp(session, 48).toFloat()
	setAndroidFrameChildLayout(session.fullscreenPlayButtonView, buttonSize, buttonSize, contentInset, buttonTop)
	applyAndroidIconButton(session.fullscreenPlayButtonView, session, if (state == "playing") "ic_pause" else "ic_play")
	setAndroidIconButtonVisualSize(session.fullscreenPlayButtonView, session, 44, 44, 22, 23)
	val rightButtonLeft = (rootContentWidth - contentInset) - buttonSize.toFloat()
	val rateWidth = dp(session, 60)
	// Right edge of the time area: 16 dp plus the 60 dp rate slot to the left of the exit button.
	val timeRight = (rightButtonLeft - dp(session, 16).toFloat()) - rateWidth.toFloat()
	if (session.fullscreenTimeView != null) {
		val timeText = formatAndroidControlTime(currentTime, duration)
		session.fullscreenTimeView!!.setText(timeText)
		session.fullscreenTimeView!!.setTextSize(14.0f)
		val timeLabelOffsetLeft = contentInset + dp(session, 48).toFloat()
		val timeLabelAvailableWidth = (timeRight - timeLabelOffsetLeft) - dp(session, 8).toFloat()
		val timeTextWidth = measureAndroidTextWidth(session.fullscreenTimeView, timeText, session, 96, 4)
		val timeTextDisplayWidth = clampAndroidMeasuredWidth(session, timeTextWidth, timeLabelAvailableWidth, 96)
		setAndroidFrameChildLayout(session.fullscreenTimeView!!, timeTextDisplayWidth, buttonSize, timeLabelOffsetLeft, buttonTop)
	}
	setAndroidFrameChildLayout(session.fullscreenToggleButtonView, buttonSize, buttonSize, rightButtonLeft, buttonTop)
	applyAndroidIconButton(session.fullscreenToggleButtonView, session, "ic_fullscreen_exit")
	setAndroidIconButtonVisualSize(session.fullscreenToggleButtonView, session, 44, 44, 23, 23)
	if (session.fullscreenToggleButtonView != null) {
		session.fullscreenToggleButtonView!!.setVisibility(if (session.showFullscreenBtn) View.VISIBLE else View.GONE)
		// Unlike the inline fullscreen button, the exit button is not dimmed by
		// fullscreenDisabled.
		session.fullscreenToggleButtonView!!.setEnabled(session.showFullscreenBtn)
		session.fullscreenToggleButtonView!!.setAlpha(1.0f)
	}
	if (session.fullscreenRateButtonView != null) {
		session.fullscreenRateButtonView!!.setText(formatAndroidControlRateText(session.playbackRate))
		session.fullscreenRateButtonView!!.setTextSize(14.0f)
		// The rate button starts where the time area ends, but never closer than 150 dp to the
		// content's left edge.
		setAndroidFrameChildLayout(session.fullscreenRateButtonView!!, rateWidth, buttonSize, Math.max(contentInset + dp(session, 150).toFloat(), timeRight), buttonTop)
	}
}

/**
 * Central refresh called by nearly every emitter and state change: reads the player state once,
 * picks the inline or fullscreen layout, and then lays out the rate panel and re-arms auto-hide.
 */
fun updateAndroidControlOverlay(session: AndroidPlayerSession): Unit {
	// Combines the static showControls setting with the toggled controlsVisible flag; controls are
	// always hidden during a fullscreen transition.
	val showControls = session.showControls && session.visible && session.controlsVisible && !session.fullscreenTransitioning
	val fullscreenVisual = isAndroidFullscreenVisual(session)
	val state = readPlayerState(session)
	val duration = readDurationSeconds(session.player)
	// Displayed time prefers the swipe target, then the drag position, then the player, so labels
	// follow the finger.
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
		val centerPlayVisible = session.showCenterPlayBtn
			&& session.visible
			&& !session.fullscreenTransitioning
			&& !session.ratePanelVisible
			&& !session.swiping
			&& !session.progressDragging
			&& (session.centerFeedbackVisible || (showControls && (state == "idle" || state == "ready" || state == "paused" || state == "ended")))
		applyAndroidIconButton(session.centerPlayButtonView, session, if (state == "playing") "ic_pause" else "ic_play")
		setAndroidIconButtonVisualSize(session.centerPlayButtonView, session, 58, 58, 24, 24)
		session.centerPlayButtonView!!.setVisibility(if (centerPlayVisible) View.VISIBLE else View.GONE)
	}
	if (session.swipeHintView != null) {
		val hintText = formatAndroidControlTime(session.swipeSeekTime, duration)
		session.swipeHintView!!.setText(hintText)
		// 横滑提示框宽度跟随容器宽度收缩。
		val hintContainerWidth: Number = if (session.containerView != null) session.containerView!!.getWidth().toFloat() else 0.0
		// Hint width follows the container: a 600 px container at density 2 leaves 536 px, and the
		// 144 dp (288 px) minimum still applies when the text is shorter.
		val hintAvailableWidth: Number = if (hintContainerWidth > 0) hintContainerWidth - dp(session, 32).toFloat() else dp(session, 220).toFloat()
		val hintMeasuredWidth = measureAndroidTextWidth(session.swipeHintView, hintText, session, 144, 32)
		val hintWidth = clampAndroidMeasuredWidth(session, hintMeasuredWidth, hintAvailableWidth, 144)
		setAndroidCenterFrameChildLayout(session.swipeHintView!!, hintWidth, dp(session, 52))
		// The hint shows only during an active swipe.
		session.swipeHintView!!.setVisibility(if (session.visible && session.swiping) View.VISIBLE else View.GONE)
	}
	// The rate panel is laid out even when closed, which is how it gets hidden.
	layoutAndroidRatePanel(session)
	ensureAndroidAutoHideIfNeeded(session)
}

/**
 * The seq bump voids a timer that has fired but not yet run; clearing the active flag allows a new
 * timer to be armed.
 */
fun clearAndroidAutoHideTimer(session: AndroidPlayerSession): Unit {
	session.hideControlsTimerSeq += 1
	session.hideControlsTimerActive = false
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
		// For temporary blockers such as a drag, swipe or open panel, a running timer is left
		// armed; its callback rechecks those conditions before hiding.
		if (state != "playing" || !session.controlsVisible || session.fullscreenTransitioning) {
			clearAndroidAutoHideTimer(session)
		}
		return
	}
	// Only one timer at a time, so frequent refreshes do not push the hide time back;
	// resetAndroidAutoHideIfNeeded clears first to restart the full 3 s.
	if (session.hideControlsTimerActive) {
		return
	}
	session.hideControlsTimerSeq += 1
	val timerSeq = session.hideControlsTimerSeq
	session.hideControlsTimerActive = true
	session.hideControlsTimer = setTimeout(fun(): Unit {
			runOnMainThread { _ ->
					val currentSession = playerSessionMap.get(session.playerId)
					if (currentSession == null || !numberEquals(currentSession.hideControlsTimerSeq, timerSeq)) {
						return@runOnMainThread
					}
					currentSession.hideControlsTimer = -1
					currentSession.hideControlsTimerActive = false
					// Conditions are checked again when the timer fires, since playback or
					// interaction may have changed in the 3 s since it was armed.
					if (readPlayerState(currentSession) != "playing" || currentSession.progressDragging || currentSession.swiping || currentSession.ratePanelVisible) {
						return@runOnMainThread
					}
					currentSession.controlsVisible = false
					updateAndroidControlOverlay(currentSession)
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
	// A tap while the rate panel is open only closes the panel.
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

/**
 * Each call restarts the 800 ms window, so repeated double taps keep the centre button visible.
 */
fun showAndroidCenterFeedback(session: AndroidPlayerSession): Unit {
	session.centerFeedbackVisible = true
	clearAndroidCenterFeedbackTimer(session)
	updateAndroidControlOverlay(session)
	session.centerFeedbackTimerSeq += 1
	val timerSeq = session.centerFeedbackTimerSeq
	session.centerFeedbackTimer = setTimeout(fun(): Unit {
			runOnMainThread { _ ->
					val currentSession = playerSessionMap.get(session.playerId)
					if (currentSession == null || !numberEquals(currentSession.centerFeedbackTimerSeq, timerSeq)) {
						return@runOnMainThread
					}
					currentSession.centerFeedbackTimer = -1
					currentSession.centerFeedbackVisible = false
					updateAndroidControlOverlay(currentSession)
				}
		}
	, ANDROID_CENTER_FEEDBACK_MS)
}

fun emitAndroidCanPlay(session: AndroidPlayerSession, force: Boolean = false) {
	// Emits once per readiness period: inspectAndroidPlayerDiagnostics forces it while
	// waitingEmitted is true, so canplay follows every waiting event, while later READY polls only
	// finish seek logging.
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
	// Only moves out of loading or waiting; a paused or seeking state is left as it is.
	if (session.state == "loading" || session.state == "waiting") {
		emitStateChange(session, readyState)
	}
	val duration = readDurationSeconds(player)
	val bufferedEnd = readBufferedEndSeconds(player)
	var percent: Number = 0
	if (duration > 0) {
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
	// One waiting event per buffering period; canplay, a new seek and a media load clear the flag.
	if (session.waitingEmitted) {
		return
	}
	val callback = session.callback ?: return
	session.waitingStartedAtMs = readAndroidNowMs()
	session.waitingEmitted = true
	session.stalledEmitted = false
	// lastPlayableAt is seeded with the waiting start if nothing was playable before.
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
	// Called on every tick while buffering, but fires only once the wait reaches 12 s, and then
	// only once until the next canplay or seek.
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
	// A non-recoverable error is reported once per error state; recoverable ones are reported
	// every time.
	if (session.state == "error" && !recoverable) {
		return
	}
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
	// Each listed state refreshes the keep-screen-on setting; any other string only updates
	// session.state. A statechange event follows every call.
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
	// Sent once per load: as soon as the duration is known, or once the player is ready or ended
	// even with an unknown duration.
	if (duration <= 0 && playbackState != Player.STATE_READY && playbackState != Player.STATE_ENDED) {
		return
	}
	session.loadedMetadataEmitted = true
	// The video size is usually known at this point, so the texture is resized for objectFit
	// before the event.
	refreshAndroidTextureLayout(session)
	emitAndroidLoadedMetadataEvent(session, readVideoWidth(player), readVideoHeight(player), duration)
}

/**
 * Poll-based event source run from the tick and after play, seek and load: player errors, buffer
 * progress, canplay on READY, waiting and stalled during buffering, and a manual restart when a
 * looping player reaches ENDED.
 */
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
		emitAndroidCanPlay(session, session.waitingEmitted)
		return
	}
	// Buffering counts as waiting only when playback is requested; buffering while paused raises
	// no event.
	if (playbackState == Player.STATE_BUFFERING && player.playWhenReady) {
		emitAndroidWaiting(session, "buffering")
		if (readAndroidWaitingMs(session) >= ANDROID_STALLED_TIMEOUT_MS) {
			emitAndroidStalled(session, "android-buffering-timeout")
		}
		return
	}
	if (playbackState == Player.STATE_ENDED && session.loop) {
		// Restarts from the start with the current rate and reports the loop as a play event.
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

/**
 * Self-rescheduling 500 ms chain; it ends when seq changes, the player is released, or a
 * non-looping video ends. seq and the player are checked both before scheduling and when the tick
 * runs.
 */
fun scheduleTimeUpdateTick(playerId: String, seq: Number) {
	val pid = normalizePlayerId(playerId)
	val scheduledSession = playerSessionMap.get(pid) ?: return
	if (!numberEquals(scheduledSession.seq, seq) || scheduledSession.player == null) {
		return
	}
	scheduledSession.timeUpdateTimer = setTimeout({
		runOnMainThread {
			val session = playerSessionMap.get(pid) ?: return@runOnMainThread
			if (!numberEquals(session.seq, seq) || session.player == null) {
				return@runOnMainThread
			}
			session.timeUpdateTimer = -1
			emitLoadedMetadataIfReady(session)
			val state = readPlayerState(session)
			// A looping player at ENDED is restarted by diagnostics and keeps ticking without
			// reporting ended.
			if (state == "ended") {
				if (session.loop) {
					inspectAndroidPlayerDiagnostics(session)
					scheduleTimeUpdateTick(pid, seq)
					return@runOnMainThread
				}
				emitTimeUpdate(session)
				// ended is reported once; playAndroidPlayer clears endedEmitted for the next end.
				if (!session.endedEmitted) {
					session.endedEmitted = true
					emitStateChange(session, "ended")
					emitAndroidEvent(session, "ended")
				}
				stopTimeUpdateTimer(session)
				return@runOnMainThread
			}
			// Other states such as "loading", "seeking" or "error" get no timeupdate, but the
			// chain keeps running.
			if (state == "playing" || state == "paused" || state == "waiting" || state == "ready") {
				emitTimeUpdate(session)
			}
			scheduleTimeUpdateTick(pid, seq)
		}
	}, 500)
}

/**
 * Creates the container and texture view once, then on every call reapplies layout, rotation,
 * visibility and z-order. Returns false after reporting an error when there is no activity or
 * root.
 */
fun ensurePlayerViews(session: AndroidPlayerSession, rect: AndroidPlayerRect): Boolean {
	val activity = UTSAndroid.getUniActivity()
	val rootContainer = getRootContainer()
	if (activity == null || rootContainer == null) {
		console.error("[GY-Android][UTS] activity/root missing, id=" + session.playerId)
		emitAndroidErrorEvent(session, "activity-root-missing", "activity-root-missing", "activity-root-missing")
		return false
	}
	val isFullScreen = session.isFullscreen
	// In fullscreen the texture is sized from the whole root rather than the inline rect.
	val effectiveRect = if (isFullScreen) readRootContainerRect(rootContainer) else rect
	var container = session.containerView
	val layoutParams = if (isFullScreen) createFullscreenLayoutParams(session, rootContainer) else createContainerLayoutParams(rect)
	if (container == null) {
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
	container.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
	// The player synced last ends up above other players and page content.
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
	// Initial texture params are replaced here right away with the objectFit sizing.
	updateAndroidTextureLayout(session, textureView, rootContainer, isFullScreen, effectiveRect)
	textureView.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
	ensureAndroidControlOverlay(session, container)
	syncAndroidKeepScreenOn(session, "sync-views")
	return true
}

/**
 * Repositions existing views without creating any; fullscreen entry and exit use it to switch
 * layouts.
 */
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

/**
 * Starts a system transition and returns the new transitionSeq, which poll callbacks compare. It
 * also snapshots pendingNormalRectRevision, so exit only accepts inline rects synced after this
 * point.
 */
fun beginAndroidFullscreenTransition(session: AndroidPlayerSession, phase: String, target: String): Number {
	clearAndroidFullscreenTransitionTimer(session)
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
	session.fullscreenExitStartNormalRectRevision = session.pendingNormalRectRevision
	return session.transitionSeq
}

// Counts consecutive close root rects; the root is stable once the count reaches ANDROID_FULLSCREEN_STABLE_COUNT.
fun updateAndroidStableRoot(session: AndroidPlayerSession, rect: AndroidPlayerRect, requireLandscape: Boolean): Boolean {
	// Entry requires a landscape root: 1600x2560 resets the count, and 2560x1600 counts.
	if (!hasUsableRect(rect) || requireLandscape && rect.width < rect.height) {
		session.stableRootRect = AndroidPlayerRect()
		session.stableRootCount = 0
		return false
	}
	if (isRectClose(session.stableRootRect, rect, ANDROID_FULLSCREEN_RECT_TOLERANCE_PX)) {
		session.stableRootCount += 1
	} else {
		session.stableRootRect = rect
		session.stableRootCount = 1
	}
	return session.stableRootCount >= ANDROID_FULLSCREEN_STABLE_COUNT
}

// Fullscreen state machine for Android players: entering and exiting fullscreen,
// polling for orientation and layout changes, and logging.

fun updateAndroidStablePendingNormalRect(session: AndroidPlayerSession): Boolean {
  val currentRect = session.pendingNormalRect
  val currentRevision = session.pendingNormalRectRevision
  if (currentRevision <= session.fullscreenExitStartNormalRectRevision || !hasUsableRect(currentRect)) {
    session.fullscreenExitStableRect = AndroidPlayerRect()
    session.fullscreenExitStableRectRevision = 0
    session.fullscreenExitStableCount = 0
    return false
  }
  if (numberEquals(currentRevision, session.fullscreenExitStableRectRevision)) {
    return session.fullscreenExitStableCount >= ANDROID_FULLSCREEN_STABLE_COUNT
  }
  session.fullscreenExitStableRectRevision = currentRevision
  if (isRectClose(session.fullscreenExitStableRect, currentRect, ANDROID_FULLSCREEN_RECT_TOLERANCE_PX)) {
    session.fullscreenExitStableCount = session.fullscreenExitStableCount + 1
  } else {
    session.fullscreenExitStableRect = currentRect
    session.fullscreenExitStableCount = 1
  }
  return session.fullscreenExitStableCount >= ANDROID_FULLSCREEN_STABLE_COUNT
}

fun isAndroidPreviousOrientationRestored(session: AndroidPlayerSession, rootRect: AndroidPlayerRect): Boolean {
  // With no orientation captured (0), the orientation check passes.
  if (session.previousAppOrientation <= 0) {
    return true
  }
  return numberEquals(readAndroidAppOrientation(), session.previousAppOrientation)
    && !isAndroidWindowLetterboxed(rootRect)
}

fun isAndroidRootOrientationRestored(session: AndroidPlayerSession, rect: AndroidPlayerRect): Boolean {
  // With no captured orientation, any usable rect passes. With portrait, the rect must be at least
  // as tall as it is wide; with landscape, at least as wide as it is tall. Any other value passes.
  if (!hasUsableRect(rect) || session.previousAppOrientation <= 0) {
    return hasUsableRect(rect)
  }
  if (numberEquals(session.previousAppOrientation, Configuration.ORIENTATION_PORTRAIT)) {
    return rect.height >= rect.width
  }
  if (numberEquals(session.previousAppOrientation, Configuration.ORIENTATION_LANDSCAPE)) {
    return rect.width >= rect.height
  }
  return true
}

fun logAndroidFullscreenState(session: AndroidPlayerSession, action: String) {
  val rootContainer = getRootContainer()
  val container = session.containerView
  val elapsed: Number = if (session.transitionStartedAtMs > 0) {
    Math.max(0, readAndroidNowMs() - session.transitionStartedAtMs)
  } else {
    0
  }
  console.log("[GY-Android][UTS] fullscreen ${action}, id=${session.playerId} phase=${session.fullscreenPhase} strategy=${session.fullscreenStrategy} systemEnabled=${ANDROID_LARGE_SCREEN_SYSTEM_FULLSCREEN_ENABLED} smallestScreenWidthDp=${readAndroidSmallestScreenWidthDp().toString(10)} transitionSeq=${session.transitionSeq.toString(10)} root=${readAndroidRootWidth(rootContainer).toString(10)}x${readAndroidRootHeight(rootContainer).toString(10)} container=${(container?.width?.toFloat() ?: 0).toString(10)}x${(container?.height?.toFloat() ?: 0).toString(10)} rotation=${(container?.rotation ?: 0).toString(10)} stableRootCount=${session.stableRootCount.toString(10)} previousRequestedOrientation=${session.previousRequestedOrientation.toString(10)} requestedOrientation=${readAndroidRequestedOrientation().toString(10)} appOrientation=${readAndroidAppOrientation().toString(10)} displayRotation=${readAndroidDisplayRotation().toString(10)} previousDisplayRotation=${session.previousDisplayRotation.toString(10)} maximumWindow=${readAndroidMaximumWindowWidth().toString(10)}x${readAndroidMaximumWindowHeight().toString(10)} letterboxed=${isAndroidWindowLetterboxed(readRootContainerRect(rootContainer))} elapsedMs=${elapsed.toString(10)} fallbackReason=${session.lastFallbackReason} entryOrigin=${session.fullscreenEntryOrigin} physicalOrientation=${session.autoPhysicalOrientation} fullScreen=${session.isFullscreen}")
}

/**
 * A non-empty fallback reason selects the adaptive fallback phase, which also forces contain
 * sizing in createTextureLayoutParams.
 */
fun completeAndroidSystemFullscreenEntry(session: AndroidPlayerSession, fallbackReason: String = "") {
  clearAndroidFullscreenTransitionTimer(session)
  session.fullscreenSystemFallback = fallbackReason.isNotEmpty()
  session.lastFallbackReason = fallbackReason
  session.fullscreenPhase = if (session.fullscreenSystemFallback) "fullscreen-adaptive-fallback" else "fullscreen-system"
  session.fullscreenTransitioning = false
  session.fullscreenTarget = ""
  session.isFullscreen = true
  session.fullscreenDirection = "horizontal"
  session.visible = true
  // normalRect is passed, but fullScreen true makes the layout use the root instead.
  applyAndroidPlayerVisualLayout(session, session.normalRect, true)
  session.fullscreenEventActive = true
  logAndroidFullscreenState(session, if (session.fullscreenSystemFallback) "enter-fallback-applied" else "enter-layout-applied")
  emitAndroidFullscreenChangeEvent(session, true)
}

fun completeAndroidSystemFullscreenExit(session: AndroidPlayerSession, timeout: Boolean) {
  clearAndroidFullscreenTransitionTimer(session)
  // Prefers an inline rect synced during the exit, then the rect frozen at entry, then the last
  // applied rect.
  val normalRect = if (session.pendingNormalRectRevision > session.fullscreenExitStartNormalRectRevision && hasUsableRect(session.pendingNormalRect)) {
    session.pendingNormalRect
  } else if (hasUsableRect(session.normalRect)) {
    session.normalRect
  } else {
    session.lastRect
  }
  session.isFullscreen = false
  session.fullscreenTransitioning = false
  session.fullscreenTarget = ""
  session.fullscreenDirection = ""
  session.fullscreenPhase = "inline"
  session.fullscreenSystemFallback = false
  session.normalRect = normalRect
  applyAndroidPlayerVisualLayout(session, normalRect, false)
  // The exact captured orientation is restored only after the inline layout is back.
  restoreAndroidRequestedOrientation(session, if (timeout) "exit-timeout-complete" else "exit-complete")
  logAndroidFullscreenState(session, if (timeout) "exit-timeout-restored" else "exit-layout-restored")
  emitAndroidFullscreenTransitionEvent(session, false)
  // A change event for leaving is sent only if one was sent for entering.
  if (session.fullscreenEventActive) {
    session.fullscreenEventActive = false
    emitAndroidFullscreenChangeEvent(session, false)
  }
  session.lastFallbackReason = ""
  session.stableRootRect = AndroidPlayerRect()
  session.stableRootCount = 0
  session.fullscreenExitStableRect = AndroidPlayerRect()
  session.fullscreenExitStableRectRevision = 0
  session.fullscreenExitStableCount = 0
  session.fullscreenExitStartNormalRectRevision = session.pendingNormalRectRevision
  session.transitionStartedAtMs = 0
  session.previousRequestedOrientationCaptured = false
  session.previousAppOrientation = Configuration.ORIENTATION_UNDEFINED
  session.previousDisplayRotation = -1
  session.fullscreenStrategy = ""
  session.fullscreenEntryOrigin = ""
}

/**
 * Keeps a single timer that reschedules itself until the transition settles or times out; a
 * transitionSeq mismatch drops polls left over from an earlier transition, a reset or a dispose.
 */
fun scheduleAndroidFullscreenTransitionPoll(session: AndroidPlayerSession, transitionSeq: Number) {
  clearAndroidFullscreenTransitionTimer(session)
  session.transitionTimer = setTimeout({
    runOnMainThread {
      val current = playerSessionMap.get(session.playerId)
      if (current == null || !numberEquals(current.transitionSeq, transitionSeq)) {
        return@runOnMainThread
      }
      current.transitionTimer = -1
      val elapsed = Math.max(0, readAndroidNowMs() - current.transitionStartedAtMs)
      if (current.fullscreenPhase == "entering-system-landscape") {
        val rootRect = readRootContainerRect(getRootContainer())
        // Entry completes after two consecutive close landscape root readings, about 100 ms apart.
        if (updateAndroidStableRoot(current, rootRect, true)) {
          completeAndroidSystemFullscreenEntry(current)
          return@runOnMainThread
        }
        if (elapsed >= ANDROID_FULLSCREEN_TRANSITION_TIMEOUT_MS) {
          // After the timeout, a usable but unsettled root enters with a timeout reason; an
          // unmeasured root enters with an invalid-rect reason.
          completeAndroidSystemFullscreenEntry(current, if (hasUsableRect(rootRect)) "system-landscape-timeout" else "root-rect-invalid")
          return@runOnMainThread
        }
        scheduleAndroidFullscreenTransitionPoll(current, transitionSeq)
        return@runOnMainThread
      }
      if (current.fullscreenPhase == "exiting-system") {
        val rootRect = readRootContainerRect(getRootContainer())
        val orientationRestored = isAndroidPreviousOrientationRestored(current, rootRect)
        val rootStable = if (isAndroidRootOrientationRestored(current, rootRect)) {
          updateAndroidStableRoot(current, rootRect, false)
        } else {
          current.stableRootRect = AndroidPlayerRect()
          current.stableRootCount = 0
          false
        }
        val normalStable = updateAndroidStablePendingNormalRect(current)
        // Exit completes only when the app orientation matches the captured one without
        // letterboxing, the root has settled in the right shape, and a fresh inline rect has
        // arrived through two syncs.
        if (orientationRestored && rootStable && normalStable) {
          completeAndroidSystemFullscreenExit(current, false)
          return@runOnMainThread
        }
        if (elapsed >= ANDROID_FULLSCREEN_TRANSITION_TIMEOUT_MS) {
          current.lastFallbackReason = "previous-orientation-timeout"
          completeAndroidSystemFullscreenExit(current, true)
          return@runOnMainThread
        }
        scheduleAndroidFullscreenTransitionPoll(current, transitionSeq)
      }
    }
  }, ANDROID_FULLSCREEN_TRANSITION_POLL_MS)
}

/**
 * Leaves fullscreen at once, with no polling; used for a source change, hide and dispose. Bumping
 * transitionSeq voids any running poll.
 */
fun forceResetAndroidFullscreen(session: AndroidPlayerSession, reason: String, emitEvents: Boolean) {
  val wasEventActive = session.fullscreenEventActive
  val wasInline = session.fullscreenPhase == "inline"
  clearAndroidFullscreenTransitionTimer(session)
  session.transitionSeq += 1
  // When events are wanted, a player that was not inline first reports the start of an exit.
  if (!wasInline && emitEvents) {
    session.fullscreenPhase = "exiting-system"
    session.fullscreenTransitioning = true
    session.fullscreenTarget = "exit"
    emitAndroidFullscreenTransitionEvent(session, false)
  }
  restoreAndroidRequestedOrientation(session, reason)
  // Unlike the polled exit, any usable pendingNormalRect is used here, whatever its revision.
  val normalRect = if (hasUsableRect(session.pendingNormalRect)) {
    session.pendingNormalRect
  } else if (hasUsableRect(session.normalRect)) {
    session.normalRect
  } else {
    session.lastRect
  }
  session.isFullscreen = false
  session.fullscreenEventActive = false
  session.fullscreenTransitioning = false
  session.fullscreenTarget = ""
  session.fullscreenDirection = ""
  session.fullscreenPhase = "inline"
  session.fullscreenSystemFallback = false
  session.normalRect = normalRect
  // Layout is applied only when there is a container and a usable rect to place it in.
  if (session.containerView != null && hasUsableRect(normalRect)) {
    applyAndroidPlayerVisualLayout(session, normalRect, false)
  }
  logAndroidFullscreenState(session, "force-reset-${reason}")
  if (emitEvents) {
    emitAndroidFullscreenTransitionEvent(session, false)
  }
  if (wasEventActive && emitEvents) {
    emitAndroidFullscreenChangeEvent(session, false)
  }
  session.previousRequestedOrientationCaptured = false
  session.previousAppOrientation = Configuration.ORIENTATION_UNDEFINED
  session.previousDisplayRotation = -1
  session.transitionStartedAtMs = 0
  session.lastFallbackReason = ""
  session.fullscreenStrategy = ""
  session.fullscreenEntryOrigin = ""
}

fun requestAndroidFullScreen(playerId: String) {
  requestAndroidFullScreenWithOrigin(playerId, "manual")
}

fun requestAndroidFullScreenWithOrigin(playerId: String, origin: String) {
  val session = playerSessionMap.get(normalizePlayerId(playerId)) ?: return
  if (session.containerView == null) {
    return
  }
  if (session.fullscreenDisabled) {
    console.log("[GY-Android][UTS] fullscreen request blocked, id=${session.playerId} reason=fullscreen-disabled")
    return
  }
  // Requests during a transition or while already fullscreen are ignored and only logged.
  if (session.fullscreenPhase != "inline" || session.isFullscreen) {
    logAndroidFullscreenState(session, "enter-ignored")
    return
  }
  // Freezes the current inline rect so exit can restore it.
  if (hasUsableRect(session.lastRect)) {
    session.normalRect = session.lastRect
    session.pendingNormalRect = session.lastRect
  }
  session.fullscreenFrozenRect = AndroidPlayerRect()
  session.fullscreenExitStableRect = AndroidPlayerRect()
  session.fullscreenExitStableRectRevision = 0
  session.fullscreenExitStableCount = 0
  session.fullscreenExitStartedAtMs = 0
  session.visible = true
  session.lastFallbackReason = ""
  session.fullscreenEntryOrigin = origin
  if (origin == "manual") {
    // A manual entry clears suppression left by an earlier manual exit.
    session.autoReentrySuppressed = false
  }
  // With the flag on, a large screen takes the system path; other screens take the fake-landscape path below.
  if (ANDROID_LARGE_SCREEN_SYSTEM_FULLSCREEN_ENABLED && isAndroidLargeScreen()) {
    session.fullscreenStrategy = "system-landscape-large-screen"
    session.previousRequestedOrientation = readAndroidRequestedOrientation()
    session.previousRequestedOrientationCaptured = true
    session.previousAppOrientation = readAndroidAppOrientation()
    session.previousDisplayRotation = readAndroidDisplayRotation()
    session.fullscreenSystemFallback = false
    val transitionSeq = beginAndroidFullscreenTransition(session, "entering-system-landscape", "enter")
    emitAndroidFullscreenTransitionEvent(session, true)
    logAndroidFullscreenState(session, "enter-request")
    // If the orientation request throws, entry completes at once in fallback mode instead of
    // polling.
    if (!requestAndroidSensorLandscape(session)) {
      completeAndroidSystemFullscreenEntry(session, "orientation-request-failed")
      return
    }
    scheduleAndroidFullscreenTransitionPoll(session, transitionSeq)
    return
  }
  // Phone path completes synchronously: the container is rotated inside the portrait window, and
  // the Activity orientation is left untouched.
  session.fullscreenStrategy = "fake-landscape-phone"
  session.transitionSeq += 1
  session.transitionStartedAtMs = readAndroidNowMs()
  session.fullscreenPhase = "fullscreen-fake-phone"
  session.fullscreenTransitioning = false
  session.fullscreenTarget = ""
  session.isFullscreen = true
  session.fullscreenEventActive = true
  session.fullscreenDirection = "horizontal"
  emitAndroidFullscreenTransitionEvent(session, true)
  applyAndroidPlayerVisualLayout(session, session.normalRect, true)
  logAndroidFullscreenState(session, "phone-fake-layout-applied")
  emitAndroidFullscreenChangeEvent(session, true)
}

fun exitAndroidFullScreen(playerId: String) {
  exitAndroidFullScreenWithOrigin(playerId, "manual")
}

fun exitAndroidFullScreenWithOrigin(playerId: String, origin: String): Unit {
	val session = playerSessionMap.get(normalizePlayerId(playerId));
	if (session == null || session.containerView == null || session.fullscreenPhase == "inline") {
		return;
	}
	if (session.fullscreenPhase == "exiting-system"){
		logAndroidFullscreenState(session, "exit-ignored")
		return;
	}
	// A manual exit while the device is held in landscape blocks automatic re-entry until the
	// device turns to portrait.
	if (origin == "manual" && session.autoPhysicalOrientation == "landscape") {
		session.autoReentrySuppressed = true;
	}
	// The fake phone path is undone synchronously, with no orientation to restore.
	if (session.fullscreenStrategy == "fake-landscape-phone") {
		session.transitionSeq = session.transitionSeq + 1;
		session.transitionStartedAtMs = readAndroidNowMs();
		emitAndroidFullscreenTransitionEvent(session, false);
		val rect = if (hasUsableRect(session.normalRect)) {
			session.normalRect;
		} else {
			session.lastRect;
		}
		session.isFullscreen = false;
		session.fullscreenEventActive = false;
		session.fullscreenTransitioning = false;
		session.fullscreenTarget = "";
		session.fullscreenDirection = "";
		session.fullscreenPhase = "inline";
		applyAndroidPlayerVisualLayout(session, rect, false);
		logAndroidFullscreenState(session, "phone-fake-restored");
		emitAndroidFullscreenTransitionEvent(session, false);
		emitAndroidFullscreenChangeEvent(session, false);
		session.fullscreenStrategy = "";
		session.fullscreenEntryOrigin = "";
		session.transitionStartedAtMs = 0;
		return;
	}
	val seq = beginAndroidFullscreenTransition(session, "exiting-system", "exit");
	session.fullscreenExitStartedAtMs = session.transitionStartedAtMs;
	// If no inline rect was synced since entry, the rect frozen at entry serves as the pending
	// one.
	if (!hasUsableRect(session.pendingNormalRect)) {
		session.pendingNormalRect = session.normalRect;
	}
	emitAndroidFullscreenTransitionEvent(session, false);
	logAndroidFullscreenState(session, "exit-request")
	requestAndroidPreviousVisualOrientation(session);
	scheduleAndroidFullscreenTransitionPoll(session, seq);
}

/**
 * One ExoPlayer per session, created lazily; volume, repeat mode, surface and rate are reapplied
 * on every call.
 */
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
		player = ExoPlayer.Builder(host).build();
		session.player = player;
		console.log("[GY-Android][UTS] create media3 player id=" + session.playerId);
	}
	player.volume = if (muted) 0f else 1f;
	// With loop on, ExoPlayer repeats the item itself.
	player.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF;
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

/**
 * Uses getOrCreate, so a rate set before any sync is kept on the session and applied when
 * ensureExoPlayer later creates the player.
 */
fun setAndroidPlaybackRate(playerId: String, rate: Number, reason: String): Unit {
	val session = getOrCreatePlayerSession(playerId);
	val normalizedRate = normalizePlaybackRate(rate);
	session.playbackRate = normalizedRate;
	applyAndroidPlaybackRate(session);
	emitAndroidPlaybackRateEvent(session, reason);
	console.log(
		"[GY-Android][UTS] playbackRate id=" + session.playerId + " rate=" + normalizedRate.toString(10) + " reason=" + reason
	);
}

/**
 * Order matters: stop and clear the old item, set the new one, seek to the initial time, then
 * prepare, so playback starts at that position.
 */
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
	player.stop();
	player.clearMediaItems();
	player.setMediaItem(mediaItem);
	val initial = normalizeInitialTime(initialTime);
	if (initial > 0) {
		player.seekTo(toMs(initial));
	}
	applyAndroidPlaybackRate(session);
	player.prepare();
	session.loadedMetadataEmitted = false;
	session.endedEmitted = false;
	session.canPlayEmitted = false;
	session.waitingEmitted = false;
	session.stalledEmitted = false;
	session.lastBufferedEnd = 0;
	session.lastPlayableAt = 0;
	session.seekStartedAtMs = 0;
	session.seekTargetSeconds = -1;
	session.waitingStartedAtMs = 0;
	// Both states are reported straight away; this "ready" means the source was handed to the
	// player, not that ExoPlayer has reached STATE_READY.
	emitStateChange(session, "loading");
	emitStateChange(session, "ready");
	emitAndroidEvent(session, "ready");
	inspectAndroidPlayerDiagnostics(session)
	if (autoplay) {
		playAndroidPlayer(session.playerId, "autoplay");
	} else {
		// Without autoplay the player is paused explicitly, so it does not start once prepared.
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
	if (
		!session.loop &&
		(player.playbackState == Player.STATE_ENDED || readPlayerState(session) == "ended")
	) {
		player.seekTo(0);
	}
	applyAndroidPlaybackRate(session);
	player.play();
	session.endedEmitted = false;
	emitStateChange(session, "playing");
	emitAndroidReasonEvent(session, "play", reason);
	inspectAndroidPlayerDiagnostics(session)
	// Restarts the tick, which stops after a non-looping end.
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
	// Negative and non-finite targets become 0.
	val targetSeconds = normalizeInitialTime(position);
	val seq = session.seq;
	session.seekTraceId = session.seekTraceId + 1;
	session.seekTargetSeconds = targetSeconds;
	session.seekStartedAtMs = readAndroidNowMs();
	// Resets the waiting state so buffering after the seek gets a fresh waiting event, stall timer
	// and log trace.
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
			targetSeconds.toString(10) +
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
	session.player!!.seekTo(toMs(targetSeconds));
	// seeked is reported 120 ms later whether or not the player has finished seeking; a reload in
	// between voids it through seq.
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
 * Hides every overlay and the texture but not the container; the rate panel may live in the decor
 * view and is hidden too.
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

/**
 * Tears down every view and resets all fullscreen and gesture state, but keeps the player and
 * callback; the video surface is cleared before the texture view is removed.
 */
fun removePlayerViews(session: AndroidPlayerSession): Unit {
	session.autoFullscreenEnabled = false;
	stopAndroidAutoOrientationMonitor(session, "remove-views");
	setAndroidKeepScreenOn(session, false, "remove-views")
	clearAndroidAutoHideTimer(session);
	clearAndroidSingleTapTimer(session)
	clearAndroidCenterFeedbackTimer(session)
	if (session.textureView != null && session.player != null) {
		session.player!!.clearVideoSurface();
	}
	// The rate views may be attached to the decor view rather than the container, so they are
	// detached separately.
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
		// Children are removed before the container itself is taken out of the decor view.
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
	session.isFullscreen = false;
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
	// Bumping transitionSeq voids any fullscreen poll still queued.
	session.transitionSeq = session.transitionSeq + 1;
	session.transitionStartedAtMs = 0;
	session.previousRequestedOrientation = -1;
	session.previousRequestedOrientationCaptured = false;
	session.previousAppOrientation = Configuration.ORIENTATION_UNDEFINED;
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
	// Contexts are cached per normalised id; disposeNativeVideoPlayer deletes the entry, so the
	// next call creates a fresh context.
	var context = contextMap.get(playerId);
	if (context == null) {
		context = AndroidVideoContext(playerId);
		contextMap.set(playerId, context);
	}
	return context;
}

/**
 * 模块存活检查
 */
fun pingNativeVideoPlayer(): String {
	console.log("[GY-Android][UTS] media3 player ping ok");
	// Returns a fixed marker string the caller can check to confirm the native module is loaded.
	return "android-media3-player-ok";
}

package uts.sdk.modules.gyVideoPlayerPro

import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.times
import io.dcloud.uts.toString

val contextMap: Map<String, GYVideoContext> = Map<String, GYVideoContext>()
// 按归一化后的 playerId 索引的原生播放器 session。
val playerSessionMap: Map<String, AndroidPlayerSession> = Map<String, AndroidPlayerSession>()
val missingAndroidIconLogMap: Map<String, Boolean> = Map<String, Boolean>()
val ANDROID_STALLED_TIMEOUT_MS: Number = 12000
val ANDROID_CONTROL_AUTO_HIDE_MS: Number = 3000
val ANDROID_FULLSCREEN_TRANSITION_TIMEOUT_MS: Number = 1800
val ANDROID_FULLSCREEN_TRANSITION_POLL_MS: Number = 100
val ANDROID_FULLSCREEN_STABLE_COUNT: Number = 2
val ANDROID_FULLSCREEN_RECT_TOLERANCE_PX: Number = 4
// 大屏页面在页面方向锁定时，手动全屏改为系统窗口全屏，不添加假旋转 View。
val ANDROID_LARGE_SCREEN_SYSTEM_FULLSCREEN_ENABLED: Boolean = true
// 平板设备的自动全屏能力默认开启，是否允许由逐个播放器的 auto-fullscreen 属性控制。
val ANDROID_TABLET_AUTO_FULLSCREEN_ENABLED: Boolean = true
// 设备方向轴要连续稳定一段时间才允许进入自动全屏或自动退出。
val ANDROID_AUTO_ORIENTATION_STABLE_MS: Number = 300
// 自动状态切换方向请求的最小间隔，避免页面切换和用户操作叠加导致快速闪切。
val ANDROID_AUTO_ORIENTATION_COOLDOWN_MS: Number = 800
val ANDROID_CENTER_FEEDBACK_MS: Number = 800
val ANDROID_DOUBLE_TAP_MS: Number = 280
val ANDROID_SWIPE_SEEK_FACTOR: Number = 0.25
val ANDROID_SWIPE_MIN_DISTANCE: Number = 10
val ANDROID_BLUE: Int = Color.rgb(73, 132, 250)

// 安卓内置 LayerDrawable 图层资源 id：背景、进度、缓冲进度。
val ANDROID_LAYER_ID_BACKGROUND: Number = android.R.id.background

val ANDROID_LAYER_ID_PROGRESS: Number = android.R.id.progress

val ANDROID_LAYER_ID_SECONDARY_PROGRESS: Number = android.R.id.secondaryProgress

/**
 * 空 playerId 时收口到默认安卓实例标识。
 */
fun normalizePlayerId(playerId: String): String {
    if (playerId.length > 0) {
        return playerId
    }
    // Every caller that passes an empty id resolves to this same key, so all such players share
    // one session.
    return "android-player"
}

/**
 * 按 playerId 隔离安卓端 session，已存在则复用，否则新建并登记。
 * @param playerId 当前播放器实例标识
 * @returns 已存在或新建的安卓 session 对象
 */
fun getOrCreatePlayerSession(playerId: String): AndroidPlayerSession {
    val nextPlayerId = normalizePlayerId(playerId)
    val currentPlayerSessionMap = playerSessionMap
    // Repeated calls with the same normalized id return the same instance; nothing in this
    // function ever removes an entry.
    var session = currentPlayerSessionMap.get(nextPlayerId)
    if (session == null) {
        session = AndroidPlayerSession(nextPlayerId)
        currentPlayerSessionMap.set(nextPlayerId, session)
    }
    return session
}

/**
 * 非有限数值一律归零。
 */
fun normalizeNumber(value: Number): Number {
    // isFinite rejects NaN and both infinities, so all of these collapse to 0.
    if (UTSNumber.isFinite(value)) {
        return value
    }
    return 0
}

/**
 * 将播放速率统一到插件对外暴露的有限集合，其余值按 1 倍速处理。
 */
fun normalizePlaybackRate(rate: Number): Number {
    val nextRate = normalizeNumber(rate)
    // Only exact matches are kept: 1.3, NaN and negative rates all fall back to 1.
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
    val nextValue = normalizeNumber(value)
    // Both negative values and values that normalizeNumber turned to 0 end up as 0 seconds.
    if (nextValue > 0) {
        return nextValue
    }
    return 0
}

/**
 * 读取当前时间戳毫秒数。
 */
fun readAndroidNowMs(): Number {
    return Date.now()
}

/**
 * 读取当前已等待的毫秒数；未处于等待状态时返回 0。
 * @param session 当前原生播放器 session
 */
fun readAndroidWaitingMs(session: AndroidPlayerSession): Number {
    // A waitingStartedAtMs of 0 or less means the session is not waiting.
    if (session.waitingStartedAtMs <= 0) {
        return 0
    }
    // Clamping at 0 keeps the result non-negative if the wall clock moves backwards after waiting
    // began.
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
    // These are the media3 Player.STATE_IDLE through STATE_ENDED values (1 to 4).
    if (playbackState == 1) {
        return "idle"
    }
    if (playbackState == 2) {
        return "buffering"
    }
    if (playbackState == 3) {
        return "ready"
    }
    if (playbackState == 4) {
        return "ended"
    }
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
    // Example: 10.4 dp at density 2.75 gives 28.6, which rounds to 29 px. NaN or infinite input
    // becomes 0 and is then raised to min.
    return Math.max(min, Math.round((if (!UTSNumber.isFinite(value)) 0 else value) * density)).toInt()
}

/**
 * 将秒数转换成 ExoPlayer 使用的毫秒值，结果不小于 0。
 */
fun toMs(value: Number): Long {
    // Example: 1.2346 s gives 1234.6 and rounds to 1235 ms. Negative and non-finite seconds both
    // end at 0.
    return Math.max(0, Math.round(normalizeNumber(value) * 1000)).toLong()
}

/**
 * 把插件传入的区域收口成一份 dp 结构，宽高至少为 1；这里不换算 density。
 */
fun createRequestedRect(top: Number, left: Number, width: Number, height: Number): AndroidPlayerRect {
    // Top and left may stay negative; only width and height are floored, at 1 dp.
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
    // The decorView of a regular Activity window is a ViewGroup; the cast throws if it is not.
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
    // A configuration may report 0 (undefined) here; in that case the estimate from displayMetrics
    // is used.
    val smallestScreenWidthDp = currentActivity.resources.configuration.smallestScreenWidthDp.toFloat()
    if (smallestScreenWidthDp > 0) {
        return smallestScreenWidthDp
    }
    val displayMetrics = currentActivity.resources.displayMetrics
    val density = Math.max(1, normalizeNumber(displayMetrics.density))
    // Density is clamped to at least 1, so this never divides by zero. Example: 1080x2340 px at
    // density 2.75 gives min(392.7, 850.9) = 392.7 dp.
    return Math.min(displayMetrics.widthPixels.toFloat() / density, displayMetrics.heightPixels.toFloat() / density)
}

/**
 * 最短边不小于 600dp 视为大屏设备。
 */
fun isAndroidLargeScreen(): Boolean {
    // 600 dp is the smallest-width breakpoint Android uses for tablet layouts.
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
    return currentActivity.requestedOrientation.toFloat()
}

/**
 * 读取当前 Activity 的 configuration.orientation。
 * @returns Configuration 方向常量，读取失败时返回 0
 */
fun readAndroidAppOrientation(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    if (currentActivity == null) {
        return 0
    }
    // When there is no Activity, 0 is returned, which equals Configuration.ORIENTATION_UNDEFINED.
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
    return currentActivity.windowManager.defaultDisplay.rotation.toFloat()
}

/**
 * 读取系统报告的最大窗口宽度。
 * @returns 最大窗口宽度 px；API 低于 30 或 Activity 不存在时返回 0
 */
fun readAndroidMaximumWindowWidth(): Number {
    val currentActivity = UTSAndroid.getUniActivity()
    // maximumWindowMetrics exists only from API 30, so older systems report 0.
    if (currentActivity == null || Build.VERSION.SDK_INT < 30) {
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
    if (currentActivity == null || Build.VERSION.SDK_INT < 30) {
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
    // A multi-window pane is legitimately smaller than the maximum window, so it must not be
    // reported as letterboxed. The API 30 check also guards maximumWindowMetrics.
    if (currentActivity == null || Build.VERSION.SDK_INT < 30 || currentActivity.isInMultiWindowMode) {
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

    // The 4 px tolerance absorbs rounding in the root size. With a maximum width of 1080, a 1076
    // px root is not letterboxed because 1080 < 1080 is false, but a 1075 px root is, because 1079
    // < 1080.
    return rootRect.width + ANDROID_FULLSCREEN_RECT_TOLERANCE_PX < maximumWindowWidth
        || rootRect.height + ANDROID_FULLSCREEN_RECT_TOLERANCE_PX < maximumWindowHeight
}

/**
 * 优先按最大窗口、其次按 displayMetrics 判断窗口横竖方向，无法判断时返回空串。
 */
fun readAndroidDisplayWindowOrientation(): String {
    val maximumWindowWidth = readAndroidMaximumWindowWidth()
    val maximumWindowHeight = readAndroidMaximumWindowHeight()
    // Equal sides are ambiguous here, so that case falls through to displayMetrics.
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
    if (orientation < 0) {
        return ""
    }
    // Rounding before the modulo folds 359.6 into 0, so it counts as natural-axis. The bands are:
    // within 30 degrees of 0 or 180 is natural-axis, and 60 to 120 or 240 to 300 is rotated-axis.
    // The gaps between them (for example 45) return an empty string, so a device held near a
    // diagonal never switches axis.
    val normalizedOrientation = Math.round(orientation) % 360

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
    // isInMultiWindowMode exists only from API 24.
    if (currentActivity == null || Build.VERSION.SDK_INT < 24) {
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
        // The listener is disabled before the reference is dropped so it stops receiving sensor
        // callbacks.
        session.autoOrientationListener!!.disable()
        session.autoOrientationListener = null
    }
    // The candidate, physical-orientation and suppression state are cleared so that a restarted
    // monitor begins without stale readings.
    session.autoOrientationCandidate = ""
    session.autoOrientationCandidateStartedAtMs = 0
    session.autoPhysicalOrientation = ""
    session.autoNaturalLandscapeKnown = false
    session.autoReentrySuppressed = false
    console.log("[GY-Android][UTS] auto fullscreen monitor stopped, id=" + session.playerId + " reason=" + reason)
}

/*
 * Pins the plug-in's pure helper functions to exact expected values. Each check pairs ordinary
 * inputs with edge ones (empty text, NaN, infinities, negatives, boundary angles), so a changed
 * clamp, fallback or rounding rule fails here.
 */
package uts.sdk.modules.gyVideoPlayerPro

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The rules the player's jobs rest on: the normalize* functions, dp/seconds conversion, the
 * orientation axis bands and the time text.
 */
class GyVideoPlayerRulesTest {
	/**
	 * Widens Int or Double results to Double, so assertEquals with delta 0.0 can compare them
	 * exactly.
	 */
	private fun num(value: Number) = value.toDouble()

	@Test
	fun normalizeRules() {
		assertEquals("android-player", normalizePlayerId(""))
		assertEquals("a", normalizePlayerId("a"))
		assertEquals(0.0, num(normalizeNumber(Double.NaN)), 0.0)
		assertEquals(0.0, num(normalizeNumber(Double.NEGATIVE_INFINITY)), 0.0)
		assertEquals(1.25, num(normalizePlaybackRate(1.25)), 0.0)
		assertEquals(2.0, num(normalizePlaybackRate(2)), 0.0)
		// 1.3 lies between the kept 1.25 and 2 yet falls back to 1.0, so rates are matched against
		// fixed values rather than clamped to a range.
		assertEquals(1.0, num(normalizePlaybackRate(1.3)), 0.0)
		assertEquals(1.0, num(normalizePlaybackRate(Double.NaN)), 0.0)
		assertEquals(listOf("cover", "fill", "contain"), listOf("cover", "fill", "zoom").map { normalizeObjectFit(it) })
		assertEquals(3.5, num(normalizeInitialTime(3.5)), 0.0)
		assertEquals(0.0, num(normalizeInitialTime(-2)), 0.0)
		assertEquals(0.0, num(normalizeInitialTime(Double.POSITIVE_INFINITY)), 0.0)
	}

	@Test
	fun dpAndSecondsConversion() {
		assertEquals(29, toPx(10.4, 2.75))
		assertEquals(1, toPx(Double.NaN, 2, 1))
		assertEquals(0, toPx(-3, 2))
		assertEquals(1235L, toMs(1.2346))
		assertEquals(0L, toMs(-1))
		// In the assertion's field order, 5 and 10.2 at scale 2 give 10 and 20 (20.4 rounded),
		// 90.2 gives 180, and the zero width comes out as 2.
		val rect = createAppliedRect(createRequestedRect(5, 10.2, 0, 90.2), 2)
		assertEquals(listOf(10.0, 20.0, 2.0, 180.0), listOf(rect.top, rect.left, rect.width, rect.height).map { num(it) })
	}

	@Test
	fun orientationAxisBands() {
		// 45, 135 and 320 fall between bands and -1 is out of range, all expected as empty text;
		// 359.6 counts with 0 and 180 as the natural axis.
		val axes = listOf(-1, 0, 20, 45, 60, 90, 120, 135, 180, 240, 270, 300, 320, 359.6).map { classifyAndroidOrientationAxis(it) }
		assertEquals(listOf("", "natural-axis", "natural-axis", "", "rotated-axis", "rotated-axis", "rotated-axis", "",
			"natural-axis", "rotated-axis", "rotated-axis", "rotated-axis", "", "natural-axis"), axes)
	}

	@Test
	fun timeText() {
		// 3725 s is 1 h 2 min 5 s, shown with an hour field; 65.9 s shows as 01:05, so its
		// fraction is dropped rather than rounded.
		assertEquals("1:02:05", formatTime(3725))
		assertEquals("01:05", formatTime(65.9))
		assertEquals("00:00", formatTime(-3))
		assertEquals("00:00", formatTime(Double.NaN))
		assertEquals("00:07 / 02:00", formatAndroidControlTime(7, 120))
		assertEquals(listOf("1.5X", "2.0X", "倍速"), listOf(formatRate(1.5), formatRate(2), formatAndroidControlRateText(1)))
	}
}

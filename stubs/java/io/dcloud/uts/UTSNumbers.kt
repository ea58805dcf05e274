/*
 * Stand-in for the script runtime (io.dcloud.uts) that loads the plug-ins uts.sdk.modules.gyVideoPlayerPro and
 * uts.sdk.modules.zxHarmonyImageCrop: its numbers, with the script language's semantics.
 *
 * A script number is a double, so every operator here converts both sides with toDouble() and answers a Double:
 * `n / 2` on a Number is real division (3 / 2 = 1.5), `%` keeps the sign of the dividend. Where both sides are
 * Kotlin primitives (Int / Int) Kotlin's own member operator is chosen by the compiler, as on the real runtime.
 * - plus, minus, times, div, rem (Number op Number; Int, Float and Double are Numbers, so they mix freely);
 *   Number + String joins as text with the number written as a script number
 * - compareTo (Number vs Number; NaN compares as greater than everything, as java.lang.Double does)
 * - numberEquals(a, b): numeric equality across Int/Float/Double (1 == 1.0; NaN equals nothing)
 * - Number.toString(radix): integral values print with no ".0" (3.0 -> "3", 1.5 -> "1.5", NaN, Infinity)
 * - Math (abs, ceil, floor, max, min, round: half up, floor(x + 0.5)), each answering a Number
 * - UTSNumber.isFinite: false for NaN and both infinities
 */
package io.dcloud.uts

operator fun Number.plus(other: Number): Number {
	return this.toDouble() + other.toDouble()
}

/**
 * Number + String joins as text, the number written as a script number (1.5 + "X" -> "1.5X", 2.0 + "X" -> "2X").
 */
operator fun Number.plus(other: String): String {
	return this.toString(10) + other
}

operator fun Number.minus(other: Number): Number {
	return this.toDouble() - other.toDouble()
}

operator fun Number.times(other: Number): Number {
	return this.toDouble() * other.toDouble()
}

operator fun Number.div(other: Number): Number {
	return this.toDouble() / other.toDouble()
}

operator fun Number.rem(other: Number): Number {
	return this.toDouble() % other.toDouble()
}

operator fun Number.compareTo(other: Number): Int {
	val a = this.toDouble()
	val b = other.toDouble()
	if (a < b) {
		return -1
	}
	if (a > b) {
		return 1
	}
	if (a == b) {
		return 0
	}
	return if (a.isNaN() && !b.isNaN()) 1 else if (!a.isNaN()) -1 else 0
}

fun numberEquals(a: Number, b: Number): Boolean {
	return a.toDouble() == b.toDouble()
}

fun Number.toString(radix: Int): String {
	val value = this.toDouble()
	if (value.isNaN()) {
		return "NaN"
	}
	if (value.isInfinite()) {
		return if (value > 0) "Infinity" else "-Infinity"
	}
	if (value == kotlin.math.floor(value) && kotlin.math.abs(value) < 1e21) {
		return java.math.BigDecimal(value).toBigInteger().toString(radix)
	}
	if (radix == 10) {
		return value.toString()
	}
	// Fractional value in another radix: integral part, then up to 52 digits of the fraction.
	val negative = value < 0
	val magnitude = kotlin.math.abs(value)
	val integral = kotlin.math.floor(magnitude)
	val builder = StringBuilder()
	if (negative) {
		builder.append('-')
	}
	builder.append(java.math.BigDecimal(integral).toBigInteger().toString(radix)).append('.')
	var fraction = magnitude - integral
	var digits = 0
	while (fraction > 0 && digits < 52) {
		fraction *= radix
		val digit = fraction.toInt()
		builder.append(Character.forDigit(digit, radix))
		fraction -= digit
		digits++
	}
	return builder.toString()
}

object Math {
	fun abs(x: Number): Number {
		return kotlin.math.abs(x.toDouble())
	}

	fun ceil(x: Number): Number {
		return kotlin.math.ceil(x.toDouble())
	}

	fun floor(x: Number): Number {
		return kotlin.math.floor(x.toDouble())
	}

	/**
	 * Script rounding: halves go up (2.5 -> 3, -2.5 -> -2), unlike Kotlin's round-half-even.
	 */
	fun round(x: Number): Number {
		return kotlin.math.floor(x.toDouble() + 0.5)
	}

	fun max(a: Number, b: Number): Number {
		return kotlin.math.max(a.toDouble(), b.toDouble())
	}

	fun min(a: Number, b: Number): Number {
		return kotlin.math.min(a.toDouble(), b.toDouble())
	}
}

object UTSNumber {
	fun isFinite(value: Number): Boolean {
		return value.toDouble().isFinite()
	}
}

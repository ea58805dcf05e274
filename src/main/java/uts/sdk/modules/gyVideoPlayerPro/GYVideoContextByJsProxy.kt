/*
 * Wraps a GYVideoContext and forwards each ByJs method, with its arguments unchanged, to the
 * same-named method. __instance is assigned in the only constructor.
 */
package uts.sdk.modules.gyVideoPlayerPro

class GYVideoContextByJsProxy {
	lateinit var __instance: GYVideoContext

	constructor(ins: GYVideoContext) {
		__instance = ins
	}

	fun playByJs() {
		__instance.play()
	}

	fun pauseByJs() {
		__instance.pause()
	}

	fun stopByJs() {
		__instance.stop()
	}

	fun seekByJs(position: Number) {
		__instance.seek(position)
	}

	fun playbackRateByJs(rate: Number) {
		__instance.playbackRate(rate)
	}

	fun requestFullScreenByJs(options: RequestFullScreenOptions?) {
		__instance.requestFullScreen(options)
	}

	fun exitFullScreenByJs() {
		__instance.exitFullScreen()
	}
}

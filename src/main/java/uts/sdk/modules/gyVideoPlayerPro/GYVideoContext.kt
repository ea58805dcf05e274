/*
 * Control surface for a single video player: playback, seeking, rate and fullscreen.
 */
package uts.sdk.modules.gyVideoPlayerPro

interface GYVideoContext {
	fun play()

	fun pause()

	fun stop()

	fun seek(position: Number)

	fun playbackRate(rate: Number)

	fun requestFullScreen(options: RequestFullScreenOptions?)

	fun exitFullScreen()
}

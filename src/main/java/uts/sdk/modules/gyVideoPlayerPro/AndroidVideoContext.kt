/*
 * Implements GYVideoContext for one player id. Each call is posted to the main thread, where it
 * runs the matching Android player function with a source tag. Calls return before the action
 * runs.
 */
package uts.sdk.modules.gyVideoPlayerPro

class AndroidVideoContext(videoId: String) : GYVideoContext {
	private val videoId = normalizePlayerId(videoId)

	override fun play() {
		runOnMainThread {
			playAndroidPlayer(videoId, "context-play")
		}
	}

	override fun pause() {
		runOnMainThread {
			pauseAndroidPlayer(videoId, true, "context-pause")
		}
	}

	override fun stop() {
		runOnMainThread {
			stopAndroidPlayer(videoId)
		}
	}

	override fun seek(position: Number) {
		runOnMainThread {
			seekAndroidPlayer(videoId, position)
		}
	}

	override fun playbackRate(rate: Number) {
		runOnMainThread {
			setAndroidPlaybackRate(videoId, rate, "context-playback-rate")
		}
	}

	override fun requestFullScreen(options: RequestFullScreenOptions?) {
		runOnMainThread {
			// The options, including direction, are not used.
			requestAndroidFullScreen(videoId)
		}
	}

	override fun exitFullScreen() {
		runOnMainThread {
			exitAndroidFullScreen(videoId)
		}
	}
}

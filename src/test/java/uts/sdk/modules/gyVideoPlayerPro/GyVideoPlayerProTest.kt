/*
 * Exercises the video player module through its top-level functions and reads the resulting state
 * back from playerSessionMap. Each test opens a session with sync, which records the id so
 * tearDown can dispose it. The test then waits with until, which steps the main looper 10 ms at a
 * time against a real-time deadline, for event types that the shared callback collects. Because
 * the events list only grows, tests clear it before waiting a second time on a type that has
 * already appeared. Screen size and orientation come from Robolectric qualifiers on each test,
 * which decide the fullscreen path taken.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Jobs 10 to 15 run through the *ByJs functions as the script runtime calls them, on a 4 s WAV the
 * test writes. Density is 2 (xhdpi), so the rect's dp values double in px. Robolectric's AudioTrack
 * takes audio as fast as it is written, so a started clip plays to its end at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class GyVideoPlayerProTest {
	private lateinit var activity: Activity
	private lateinit var media: String
	private val events = ArrayList<UTSJSONObject>()
	/**
	 * Keeps the first argument, an object carrying "type" and, for most events, "detail"; the
	 * callback itself returns null.
	 */
	private val callback = UTSCallback { args -> events.add(args[0] as UTSJSONObject); null }
	/**
	 * The ids of every session a test opened, so tearDown disposes each one even when an assertion
	 * fails midway.
	 */
	private val ids = ArrayList<String>()

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// Set before any sync, since the tests find the player's container attached to this
		// activity's decor view.
		UTSAndroid.hostActivity = activity
		// 32000 frames at 8000 Hz is 4 s, which matches the duration of 4.0 asserted and the seek
		// positions worked out below.
		media = writeWav(File(activity.cacheDir, "tone.wav"), 8000, 32000)
	}

	@After
	fun tearDown() {
		ids.forEach { disposeNativeVideoPlayerByJs(it) }
		pump(50)
	}

	private fun writeWav(file: File, rate: Int, frames: Int): String {
		// A 44-byte header followed by 16-bit mono samples. The header holds 36 plus the data size
		// as the RIFF chunk size, rate*2 as the byte rate, and 2 as the block alignment.
		val data = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
		data.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray())
		data.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
		data.put("data".toByteArray()).putInt(frames * 2)
		// A 440 Hz sine with peak 8000, well inside the 16-bit range.
		for (i in 0 until frames) data.putShort((Math.sin(i * 2 * Math.PI * 440 / rate) * 8000).toInt().toShort())
		FileOutputStream(file).use { it.write(data.array()) }
		return file.absolutePath
	}

	private fun sync(id: String, autoplay: Boolean) {
		if (id !in ids) ids.add(id)
		// The four numbers are the rect in dp; the first test finds them as a 320x180 container at
		// left 40 and top 20.
		syncNativeVideoPlayerByJs(id, media, 10, 20, 160, 90, 0, autoplay, false, true, "contain", "Clip", true, false, true, true, true, true, callback)
	}

	private fun pump(ms: Long) {
		// Runs ms/10 steps, so pump(50) is five steps and a value under 10 runs none.
		for (i in 0 until ms / 10) step()
	}

	private fun step() {
		// Advances the looper clock by 10 ms and runs the tasks that fall due; the short real
		// sleep lets the player's own threads make progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
		Thread.sleep(2)
	}

	private fun until(cond: () -> Boolean) {
		// The player loads on its own threads in real time, so the deadline is real time too.
		val end = System.currentTimeMillis() + 20000
		while (!cond()) {
			// On timeout the message lists the event types seen so far, which shows where the
			// sequence stopped.
			assertTrue("timed out, events " + types(), System.currentTimeMillis() < end)
			step()
		}
	}

	private fun types() = events.map { it["type"] }

	/**
	 * Returns the detail of the most recent event of that type, and throws if there is none.
	 */
	private fun detail(type: String) = events.last { it["type"] == type }["detail"] as UTSJSONObject

	/**
	 * Throws if the session has been removed, so it is used only while the session exists.
	 */
	private fun session(id: String) = playerSessionMap.get(id)!!

	private fun touch(view: View, action: Int, x: Float, y: Float) {
		val now = SystemClock.uptimeMillis()
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
	}

	private fun tap(view: View) {
		touch(view, MotionEvent.ACTION_DOWN, 50f, 50f)
		touch(view, MotionEvent.ACTION_UP, 50f, 50f)
	}

	@Test
	fun syncPlacesViewsAtRectAndReportsMetadataThenPlayback() {
		sync("sync", true)
		until { "loadedmetadata" in types() }
		val s = session("sync")
		val params = s.containerView!!.layoutParams as FrameLayout.LayoutParams
		// 160x90 dp at density 2 gives 320x180 px.
		assertEquals(listOf(320, 180, 40, 20), listOf(params.width, params.height, params.leftMargin, params.topMargin))
		assertSame(activity.window.decorView, s.containerView!!.parent)
		assertEquals(4.0, (detail("loadedmetadata")["duration"] as Number).toDouble(), 0.01)
		// The player starts at volume 0 with these sync arguments.
		assertEquals(0f, s.player!!.volume)
		until { "ended" in types() }
		assertTrue(types().containsAll(listOf("statechange", "ready", "play", "waiting", "timeupdate")))
	}

	@Test
	fun videoContextPlaysPausesSeeksSetsRateAndStops() {
		sync("ctx", false)
		until { "loadedmetadata" in types() }
		val context = UTSBridge.getJavaScriptClassInstance(createVideoContextByJs("ctx")) as GYVideoContextByJsProxy
		val player = session("ctx").player!!
		context.playByJs()
		until { "play" in types() }
		assertTrue(player.playWhenReady)
		context.pauseByJs()
		until { "pause" in types() }
		assertFalse(player.playWhenReady)
		// Seeking takes seconds: 0.5 lands at 500 ms.
		context.seekByJs(0.5)
		until { "seeked" in types() }
		assertEquals(500L, player.currentPosition)
		context.playbackRateByJs(1.5)
		until { "playbackRate" in types() }
		assertEquals(1.5f, player.playbackParameters.speed)
		context.playByJs()
		context.stopByJs()
		// stop reports a pause with reason "context-stop", and the position returns to 0.
		until { detail("pause")["reason"] == "context-stop" }
		assertFalse(player.playWhenReady)
		assertEquals(0L, player.currentPosition)
	}

	@Test
	fun phoneFullscreenRotatesTheContainerAndBack() {
		sync("phone", false)
		until { "loadedmetadata" in types() }
		val container = session("phone").containerView!!
		requestNativeVideoPlayerFullScreenByJs("phone")
		until { "fullscreenchange" in types() }
		// On the default phone-sized screen, fullscreen is faked by rotating the container 90
		// degrees and widening it to the decor view's height.
		assertEquals("fullscreen-fake-phone", session("phone").fullscreenPhase)
		assertEquals(true, detail("fullscreenchange")["fullScreen"])
		assertEquals(90f, container.rotation)
		assertEquals(activity.window.decorView.height, container.layoutParams.width)
		assertEquals("Clip", session("phone").titleView!!.text.toString())
		// Cleared so the next wait matches the exit's fullscreenchange, not the one from entering.
		events.clear()
		exitNativeVideoPlayerFullScreenByJs("phone")
		until { "fullscreenchange" in types() }
		assertEquals(false, detail("fullscreenchange")["fullScreen"])
		assertEquals("inline", session("phone").fullscreenPhase)
		assertFalse(session("phone").isFullscreen)
		assertEquals(0f, container.rotation)
		// Back to the inline width of 320 px.
		assertEquals(320, container.layoutParams.width)
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	fun largeScreenFullscreenRequestsSystemLandscapeAndRestores() {
		sync("tablet", false)
		until { "loadedmetadata" in types() }
		requestNativeVideoPlayerFullScreenByJs("tablet")
		until { "fullscreentransition" in types() }
		// On a large landscape screen, fullscreen asks the system for sensor landscape and reports
		// fullscreentransition during the entering phase, before fullscreenchange.
		assertEquals("entering-system-landscape", session("tablet").fullscreenPhase)
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
		until { "fullscreenchange" in types() }
		assertEquals("fullscreen-system", session("tablet").fullscreenPhase)
		assertEquals(true, detail("fullscreenchange")["fullScreen"])
		events.clear()
		exitNativeVideoPlayerFullScreenByJs("tablet")
		until { "fullscreentransition" in types() }
		assertEquals("exiting-system", session("tablet").fullscreenPhase)
		until { "fullscreenchange" in types() }
		assertEquals(false, detail("fullscreenchange")["fullScreen"])
		assertEquals("inline", session("tablet").fullscreenPhase)
		// Leaving fullscreen restores the unspecified orientation request.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
	}

	@Test
	@Config(qualifiers = "sw720dp-w800dp-h1280dp-port-mdpi")
	fun largeScreenThatStaysPortraitFallsBackToAdaptiveFullscreen() {
		sync("locked", false)
		until { "loadedmetadata" in types() }
		requestNativeVideoPlayerFullScreenByJs("locked")
		until { "fullscreenchange" in types() }
		// The configuration stays portrait, so the landscape request times out and the module
		// falls back to adaptive fullscreen without rotating the container.
		assertEquals("fullscreen-adaptive-fallback", session("locked").fullscreenPhase)
		assertEquals("system-landscape-timeout", detail("fullscreenchange")["fallbackReason"])
		assertEquals(0f, session("locked").containerView!!.rotation)
		events.clear()
		exitNativeVideoPlayerFullScreenByJs("locked")
		until { "fullscreenchange" in types() }
		assertEquals("inline", session("locked").fullscreenPhase)
	}

	@Test
	fun syncOfAMissingFileReportsError() {
		media = File(activity.cacheDir, "missing.wav").absolutePath
		sync("missing", false)
		until { "error" in types() }
		// A missing file ends in an error event whose errorType is "player-failed".
		assertEquals("player-failed", detail("error")["errorType"])
	}

	@Test
	fun hidePausesAndHidesThenDisposeReleasesAndASyncStartsAnew() {
		sync("hd", true)
		until { "play" in types() && "loadedmetadata" in types() }
		val old = session("hd")
		val container = old.containerView!!
		hideNativeVideoPlayerByJs("hd")
		until { "hidden" in types() }
		// hide stops playback, reports a pause with reason "hide", and sets the container to GONE.
		assertFalse(old.player!!.playWhenReady)
		assertEquals(View.GONE, container.visibility)
		assertEquals("hide", detail("pause")["reason"])
		disposeNativeVideoPlayerByJs("hd")
		until { "disposed" in types() }
		// dispose releases the player, detaches the container and removes the session, so a later
		// sync with the same id builds a new session.
		assertNull(old.player)
		assertNull(container.parent)
		assertNull(playerSessionMap.get("hd"))
		events.clear()
		sync("hd", false)
		until { "loadedmetadata" in types() }
		assertNotSame(old, session("hd"))
		assertSame(activity.window.decorView, session("hd").containerView!!.parent)
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	fun autoFullscreenOnLargeScreenMonitorsOrientation() {
		val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		// Adds an accelerometer so the orientation listener can be created.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
		assertEquals("android-media3-player-ok", pingNativeVideoPlayerByJs())
		sync("auto", false)
		until { "loadedmetadata" in types() }
		setNativeVideoPlayerDebugByJs("auto", true)
		setNativeVideoPlayerAutoFullscreenByJs("auto", true)
		pump(20)
		val monitor = session("auto").autoOrientationListener!!
		// Two readings near 90 degrees, 400 ms apart, leave autoPhysicalOrientation at landscape,
		// and fullscreen then follows with entry origin "sensor".
		monitor.onOrientationChanged(90)
		pump(400)
		monitor.onOrientationChanged(92)
		assertEquals("landscape", session("auto").autoPhysicalOrientation)
		until { "fullscreenchange" in types() }
		assertEquals("sensor", session("auto").fullscreenEntryOrigin)
		setNativeVideoPlayerAutoFullscreenByJs("auto", false)
		pump(20)
		// Turning auto fullscreen off drops the orientation listener.
		assertNull(session("auto").autoOrientationListener)
	}

	@Test
	fun onScreenControlsActOnThePlayer() {
		sync("ui", false)
		until { "canplay" in types() }
		val s = session("ui")
		val player = s.player!!
		// A swipe across the whole width seeks a quarter of the duration forward.
		val width = s.tapLayerView!!.width.toFloat()
		touch(s.tapLayerView!!, MotionEvent.ACTION_DOWN, 0f, 50f)
		touch(s.tapLayerView!!, MotionEvent.ACTION_MOVE, width / 2, 50f)
		touch(s.tapLayerView!!, MotionEvent.ACTION_MOVE, width, 50f)
		touch(s.tapLayerView!!, MotionEvent.ACTION_UP, width, 50f)
		until { "seeked" in types() }
		// The 4 s duration means a quarter is 1000 ms ahead of the start at 0.
		assertEquals(1000L, player.currentPosition)
		// Dragging the progress thumb to 80% seeks there.
		val bar = s.progressView!!
		val track = bar.width - bar.paddingLeft - bar.paddingRight
		// The thumb's x position is taken as progress over 1000 of the track between the paddings,
		// so the drag begins on the thumb itself.
		val thumbX = bar.paddingLeft + track * bar.progress / 1000f
		events.clear()
		touch(bar, MotionEvent.ACTION_DOWN, thumbX, bar.height / 2f)
		touch(bar, MotionEvent.ACTION_MOVE, bar.paddingLeft + track * 0.8f, bar.height / 2f)
		touch(bar, MotionEvent.ACTION_UP, bar.paddingLeft + track * 0.8f, bar.height / 2f)
		until { "seeked" in types() }
		// 80% of 4000 ms is 3200 ms, within 10 ms.
		assertEquals(3200.0, player.currentPosition.toDouble(), 10.0)
		// The rate panel opens from the rate button and sets the chosen rate.
		s.rateButtonView!!.performClick()
		// Each click is followed by a short pump so that posted UI updates run before the
		// visibility checks.
		pump(20)
		assertEquals(View.VISIBLE, s.ratePanelView!!.visibility)
		s.rate150ButtonView!!.performClick()
		pump(20)
		assertEquals(1.5f, player.playbackParameters.speed)
		assertEquals(View.GONE, s.ratePanelView!!.visibility)
		// A single tap hides the controls once the double-tap window has passed.
		tap(s.tapLayerView!!)
		// 300 ms lets the double-tap window pass, so the single tap counts and hides the controls.
		pump(300)
		assertFalse(s.controlsVisible)
		assertEquals(View.GONE, s.controlBarView!!.visibility)
		// A double tap plays.
		tap(s.tapLayerView!!)
		// Two taps 50 ms apart fall inside the window and count as a double tap.
		pump(50)
		tap(s.tapLayerView!!)
		until { "play" in types() }
		assertEquals("overlay-double-tap-play", detail("play")["reason"])
		assertTrue(player.playWhenReady)
		// The fullscreen button enters fullscreen and the back button leaves it.
		s.fullscreenButtonView!!.performClick()
		pump(20)
		assertTrue(s.isFullscreen)
		s.backButtonView!!.performClick()
		pump(20)
		assertFalse(s.isFullscreen)
	}
}

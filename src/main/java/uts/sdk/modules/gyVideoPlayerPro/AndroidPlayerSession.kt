/*
 * Holds the mutable state of one video player session, keyed by playerId: configuration flags,
 * playback status, one-shot event guards, timer handles, fullscreen and auto-rotation bookkeeping,
 * and references to the ExoPlayer and Android views it works with. The class has no behaviour;
 * other code reads and writes these fields directly, so every value is shared by whatever holds
 * the session. View and player references start null and must be null-checked before use.
 */
package uts.sdk.modules.gyVideoPlayerPro

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer

class AndroidPlayerSession(playerId: String) {
  /**
   * The constructor argument is copied into a mutable property, so the id can be reassigned after
   * construction.
   */
  var playerId = playerId
  /**
   * Nullable with an untyped Any payload, so an invoker must handle the unset case and the
   * receiver must cast the payload.
   */
  var callback: ((payload: Any) -> Unit)? = null
  var currentSrc = ""
  /**
   * Each rect field gets its own AndroidPlayerRect instance, so mutating one rect never changes
   * another.
   */
  var requestedRect: AndroidPlayerRect = AndroidPlayerRect()
  var lastRect: AndroidPlayerRect = AndroidPlayerRect()
  var density: Number = 1
  var seq: Number = 0
  /**
   * State is a plain string starting at "idle" rather than an enum, so a misspelled value compiles
   * without error.
   */
  var state = "idle"
  var playbackRate: Number = 1
  var loop = false
  var keepScreenOn = false
  var objectFit = "contain"
  var controlsVisible = true

  var containerView: FrameLayout? = null
  var player: ExoPlayer? = null
  var textureView: TextureView? = null
  var tapLayerView: FrameLayout? = null

  /**
   * Timer handles start at -1; the hide-controls, single-tap and center-feedback timers each pair
   * with a Seq counter starting at 0, while timeUpdateTimer and transitionTimer have none.
   */
  var timeUpdateTimer: Number = -1
  var hideControlsTimer: Number = -1
  var hideControlsTimerSeq: Number = 0
  var singleTapTimer: Number = -1
  var singleTapTimerSeq: Number = 0
  var centerFeedbackTimer: Number = -1
  var centerFeedbackTimerSeq: Number = 0

  /**
   * These guards start false and nothing in this class links them to currentSrc, so they are not
   * reset when the source changes.
   */
  var loadedMetadataEmitted: Boolean = false
  var canPlayEmitted: Boolean = false
  var endedEmitted: Boolean = false
  var waitingEmitted: Boolean = false
  /**
   * Like the other *AtMs fields this starts at 0, so a zero value alone cannot show whether it was
   * ever set.
   */
  var waitingStartedAtMs: Number = 0
  var stalledEmitted: Boolean = false
  var lastBufferedEnd: Number = 0
  var lastPlayableAt: Number = 0

  var isFullscreen: Boolean = false
  var fullscreenTarget: String = ""
  var fullscreenTransitioning: Boolean = false
  var normalRect: AndroidPlayerRect = AndroidPlayerRect()
  var visible: Boolean = false

  var controlBarView: FrameLayout? = null
  var centerPlayButtonView: View? = null
  var playButtonView: View? = null
  var progressView: SeekBar? = null
  var currentTimeView: TextView? = null
  var fullscreenButtonView: View? = null
  var fullscreenControlBarView: FrameLayout? = null
  var fullscreenPlayButtonView: View? = null
  var fullscreenProgressView: SeekBar? = null
  var fullscreenTimeView: TextView? = null
  var fullscreenRateButtonView: TextView? = null
  var swipeHintView: TextView? = null
  var centerFeedbackVisible: Boolean = false

  /**
   * Each stored rect here has a revision counter starting at 0, kept beside it in a separate
   * field.
   */
  var pendingNormalRect: AndroidPlayerRect = AndroidPlayerRect()
  var pendingNormalRectRevision: Number = 0
  var fullscreenExitStartNormalRectRevision: Number = 0
  var fullscreenFrozenRect: AndroidPlayerRect = AndroidPlayerRect()
  var fullscreenExitStableRect: AndroidPlayerRect = AndroidPlayerRect()
  var fullscreenExitStableRectRevision: Number = 0
  var fullscreenExitStableCount: Number = 0
  var fullscreenExitStartedAtMs: Number = 0
  var fullscreenDirection = ""
  /**
   * The phase starts at "inline" while direction and strategy start empty.
   */
  var fullscreenPhase = "inline"
  var fullscreenStrategy = ""
  var transitionSeq: Number = 0
  var transitionStartedAtMs: Number = 0
  /**
   * A separate Captured flag records whether this was saved, independent of the stored value.
   */
  var previousRequestedOrientation: Number = -1
  /**
   * Starts at Android's constant for an undefined configuration orientation.
   */
  var previousAppOrientation: Number = Configuration.ORIENTATION_UNDEFINED
  var previousRequestedOrientationCaptured: Boolean = false
  var previousDisplayRotation: Number = -1
  var stableRootRect: AndroidPlayerRect = AndroidPlayerRect()
  var stableRootCount: Number = 0
  var transitionTimer: Number = -1
  var fullscreenEventActive: Boolean = false
  var autoFullscreenEnabled: Boolean = false
  var autoNaturalLandscape: Boolean = false
  /**
   * The Known flag tracks whether autoNaturalLandscape has been determined, since its false
   * default is also a real answer.
   */
  var autoNaturalLandscapeKnown: Boolean = false
  var autoReentrySuppressed: Boolean = false
  var lastFallbackReason = ""
  var debug: Boolean = false
  var progressDragging: Boolean = false
  var autoOrientationCandidate = ""
  var autoOrientationCandidateStartedAtMs: Number = 0
  var autoPhysicalOrientation = ""
  var autoLastActionAtMs: Number = 0
  var fullscreenEntryOrigin = ""
  var normalControlRelayoutPending: Boolean = false

  /**
   * Kept apart from the hideControlsTimer handle, so being active is not read from the handle's
   * value.
   */
  var hideControlsTimerActive: Boolean = false

  var fullscreenDisabled: Boolean = false
  var fullscreenSystemFallback: Boolean = false
  var moreButtonView: View? = null
  var title = ""
  var showBackBtn: Boolean = true
  var showControls: Boolean = true
  var showCenterPlayBtn: Boolean = true
  var showFullscreenBtn: Boolean = true
  var showMoreBtn: Boolean = false
  var enableProgressGesture: Boolean = true
  var swiping: Boolean = false
  var swipeStartTime: Number = 0
  var swipeSeekTime: Number = 0
  var touchDownX: Number = 0
  var touchDownY: Number = 0
  var lastTapTime: Number = 0
  var lastTapX: Number = 0
  var lastTapY: Number = 0
  var dragCurrentTime: Number = 0
  var topBarView: FrameLayout? = null
  var backButtonView: View? = null
  var titleView: TextView? = null
  var rateButtonView: TextView? = null
  var rateShadeView: FrameLayout? = null
  var ratePanelView: FrameLayout? = null
  var rateTitleView: TextView? = null
  var rate200ButtonView: TextView? = null
  var rate175ButtonView: TextView? = null
  var rate150ButtonView: TextView? = null
  var rate125ButtonView: TextView? = null
  var rate100ButtonView: TextView? = null
  var rate075ButtonView: TextView? = null
  var ratePanelVisible: Boolean = false

  /**
   * An OrientationEventListener only receives sensor callbacks between enable() and disable(), so
   * the reference is held to be able to turn it off.
   */
  var autoOrientationListener: OrientationEventListener? = null

  var fullscreenToggleButtonView: View? = null

  // 播放追溯（seek latency trace）：记录最近一次 seek trace、目标时间和发起时间。
  var seekTraceId: Number = 0
  /**
   * Starts at -1 rather than 0, because 0 seconds is itself a valid seek target.
   */
  var seekTargetSeconds: Number = -1
  var seekStartedAtMs: Number = 0
}

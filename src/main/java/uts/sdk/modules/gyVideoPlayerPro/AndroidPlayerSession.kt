package uts.sdk.modules.gyVideoPlayerPro

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer

private typealias string = String
private typealias number = Number
private typealias boolean = Boolean
private typealias any = Any

/**
 * Mutable state for one player, keyed by playerId; it holds no logic, so every field keeps the
 * default shown here until other code assigns it.
 */
class AndroidPlayerSession(playerId: string) {
  var playerId = playerId
  var callback: ((payload: any) -> Unit)? = null
  var currentSrc = ""
  /**
   * Each rect field calls the AndroidPlayerRect constructor separately, so each starts as its own
   * instance and changing one leaves the others as they were.
   */
  var requestedRect: AndroidPlayerRect = AndroidPlayerRect()
  var lastRect: AndroidPlayerRect = AndroidPlayerRect()
  var density: number = 1
  var seq: number = 0
  var state = "idle"
  var playbackRate: number = 1
  var loop = false
  var keepScreenOn = false
  var objectFit = "contain"
  var controlsVisible = true

  var containerView: FrameLayout? = null
  var player: ExoPlayer? = null
  var textureView: TextureView? = null
  var tapLayerView: FrameLayout? = null

  /**
   * Timer handles start at -1 before any timer is assigned, and their matching Seq counters start
   * at 0.
   */
  var timeUpdateTimer: number = -1
  var hideControlsTimer: number = -1
  var hideControlsTimerSeq: number = 0
  var singleTapTimer: number = -1
  var singleTapTimerSeq: number = 0
  var centerFeedbackTimer: number = -1
  var centerFeedbackTimerSeq: number = 0

  var loadedMetadataEmitted: boolean = false
  var canPlayEmitted: boolean = false
  var endedEmitted: boolean = false
  var waitingEmitted: boolean = false
  var waitingStartedAtMs: number = 0
  var stalledEmitted: boolean = false
  var lastBufferedEnd: number = 0
  var lastPlayableAt: number = 0

  var isFullscreen: boolean = false
  var fullscreenTarget: string = ""
  var fullscreenTransitioning: boolean = false
  var normalRect: AndroidPlayerRect = AndroidPlayerRect()
  var visible: boolean = false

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
  var centerFeedbackVisible: boolean = false

  var pendingNormalRect: AndroidPlayerRect = AndroidPlayerRect()
  var pendingNormalRectRevision: number = 0
  var fullscreenExitStartNormalRectRevision: number = 0
  var fullscreenFrozenRect: AndroidPlayerRect = AndroidPlayerRect()
  var fullscreenExitStableRect: AndroidPlayerRect = AndroidPlayerRect()
  var fullscreenExitStableRectRevision: number = 0
  var fullscreenExitStableCount: number = 0
  var fullscreenExitStartedAtMs: number = 0
  var fullscreenDirection = ""
  var fullscreenPhase = "inline"
  var fullscreenStrategy = ""
  var transitionSeq: number = 0
  var transitionStartedAtMs: number = 0
  /**
   * Starts at -1 while previousRequestedOrientationCaptured is still false.
   */
  var previousRequestedOrientation: number = -1
  /**
   * ORIENTATION_UNDEFINED is the Android Configuration value for an orientation that is not known.
   */
  var previousAppOrientation: number = Configuration.ORIENTATION_UNDEFINED
  var previousRequestedOrientationCaptured: boolean = false
  var previousDisplayRotation: number = -1
  var stableRootRect: AndroidPlayerRect = AndroidPlayerRect()
  var stableRootCount: number = 0
  /**
   * Starts at -1 like the other timer handles, with transitionSeq at 0.
   */
  var transitionTimer: number = -1
  var fullscreenEventActive: boolean = false
  var autoFullscreenEnabled: boolean = false
  var autoNaturalLandscape: boolean = false
  var autoNaturalLandscapeKnown: boolean = false
  var autoReentrySuppressed: boolean = false
  var lastFallbackReason = ""
  var debug: boolean = false
  var progressDragging: boolean = false
  var autoOrientationCandidate = ""
  var autoOrientationCandidateStartedAtMs: number = 0
  var autoPhysicalOrientation = ""
  var autoLastActionAtMs: number = 0
  var fullscreenEntryOrigin = ""
  var normalControlRelayoutPending: boolean = false

  var hideControlsTimerActive: boolean = false

  var fullscreenDisabled: boolean = false
  var fullscreenSystemFallback: boolean = false
  var moreButtonView: View? = null
  var title = ""
  var showBackBtn: boolean = true
  var showControls: boolean = true
  var showCenterPlayBtn: boolean = true
  var showFullscreenBtn: boolean = true
  var showMoreBtn: boolean = false
  var enableProgressGesture: boolean = true
  var swiping: boolean = false
  var swipeStartTime: number = 0
  var swipeSeekTime: number = 0
  var touchDownX: number = 0
  var touchDownY: number = 0
  var lastTapTime: number = 0
  var lastTapX: number = 0
  var lastTapY: number = 0
  var dragCurrentTime: number = 0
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
  var ratePanelVisible: boolean = false

  var autoOrientationListener: OrientationEventListener? = null

  var fullscreenToggleButtonView: View? = null

  // 播放追溯（seek latency trace）：记录最近一次 seek trace、目标时间和发起时间。
  var seekTraceId: number = 0
  /**
   * Starts at -1 while seekTraceId and seekStartedAtMs are still 0.
   */
  var seekTargetSeconds: number = -1
  var seekStartedAtMs: number = 0
}

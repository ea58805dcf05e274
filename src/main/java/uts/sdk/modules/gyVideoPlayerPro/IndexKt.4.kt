package uts.sdk.modules.gyVideoPlayerPro

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString

// Fullscreen state machine for Android players: entering and exiting fullscreen,
// polling for orientation and layout changes, and logging.
private val playerSessionMap: Map<String, AndroidPlayerSession> = Map()
/**
 * With a 100 ms poll, this allows about 18 polls before a transition is forced to finish.
 */
private val ANDROID_FULLSCREEN_TRANSITION_TIMEOUT_MS: Number = 1800
private val ANDROID_FULLSCREEN_TRANSITION_POLL_MS: Number = 100
/**
 * A rect must be seen in two consecutive new reports, within the pixel tolerance, to count as
 * stable.
 */
private val ANDROID_FULLSCREEN_STABLE_COUNT: Number = 2
private val ANDROID_FULLSCREEN_RECT_TOLERANCE_PX: Number = 4
private val ANDROID_LARGE_SCREEN_SYSTEM_FULLSCREEN_ENABLED = false

fun updateAndroidStablePendingNormalRect(session: AndroidPlayerSession): Boolean {
  val currentRect = session.pendingNormalRect
  val currentRevision = session.pendingNormalRectRevision
  // A pending rect only counts once it was reported after this exit started, because its revision
  // must exceed the one recorded at exit start; otherwise any progress toward stability is
  // discarded.
  if (currentRevision <= session.fullscreenExitStartNormalRectRevision || !hasUsableRect(currentRect)) {
    session.fullscreenExitStableRect = AndroidPlayerRect()
    session.fullscreenExitStableRectRevision = 0
    session.fullscreenExitStableCount = 0
    return false
  }
  // If no new revision has arrived since the last poll, the count is left as is, so repeated polls
  // of the same report cannot make it stable.
  if (numberEquals(currentRevision, session.fullscreenExitStableRectRevision)) {
    return session.fullscreenExitStableCount >= ANDROID_FULLSCREEN_STABLE_COUNT
  }
  session.fullscreenExitStableRectRevision = currentRevision
  // A new revision within 4 px of the tracked rect extends the run; any larger jump restarts it at
  // 1. For example, revision 5 gives a count of 1, and revision 6 landing 3 px away gives 2, which
  // is stable.
  if (isRectClose(session.fullscreenExitStableRect, currentRect, ANDROID_FULLSCREEN_RECT_TOLERANCE_PX)) {
    session.fullscreenExitStableCount = session.fullscreenExitStableCount + 1
  } else {
    session.fullscreenExitStableRect = currentRect
    session.fullscreenExitStableCount = 1
  }
  return session.fullscreenExitStableCount >= ANDROID_FULLSCREEN_STABLE_COUNT
}

fun isAndroidPreviousOrientationRestored(session: AndroidPlayerSession, rootRect: AndroidPlayerRect): Boolean {
  // A value of 0 or less means no orientation was captured at entry, so nothing needs restoring.
  if (session.previousAppOrientation <= 0) {
    return true
  }
  return numberEquals(readAndroidAppOrientation(), session.previousAppOrientation)
    && !isAndroidWindowLetterboxed(rootRect)
}

fun isAndroidRootOrientationRestored(session: AndroidPlayerSession, rect: AndroidPlayerRect): Boolean {
  // With no captured orientation, any usable rect passes. With 1, the rect must be at least as
  // tall as it is wide; with 2, at least as wide as it is tall. Any other value passes.
  if (!hasUsableRect(rect) || session.previousAppOrientation <= 0) {
    return hasUsableRect(rect)
  }
  if (numberEquals(session.previousAppOrientation, 1)) {
    return rect.height >= rect.width
  }
  if (numberEquals(session.previousAppOrientation, 2)) {
    return rect.width >= rect.height
  }
  return true
}

fun logAndroidFullscreenState(session: AndroidPlayerSession, action: String) {
  val rootContainer = getRootContainer()
  val container = session.containerView
  // Elapsed is 0 when no transition is running and is clamped so it never goes negative.
  val elapsed: Number = if (session.transitionStartedAtMs > 0) {
    Math.max(0, readAndroidNowMs() - session.transitionStartedAtMs)
  } else {
    0
  }
  console.log("[GY-Android][UTS] fullscreen ${action}, id=${session.playerId} phase=${session.fullscreenPhase} strategy=${session.fullscreenStrategy} systemEnabled=${ANDROID_LARGE_SCREEN_SYSTEM_FULLSCREEN_ENABLED} smallestScreenWidthDp=${readAndroidSmallestScreenWidthDp().toString(10)} transitionSeq=${session.transitionSeq.toString(10)} root=${readAndroidRootWidth(rootContainer).toString(10)}x${readAndroidRootHeight(rootContainer).toString(10)} container=${(container?.width?.toFloat() ?: 0).toString(10)}x${(container?.height?.toFloat() ?: 0).toString(10)} rotation=${(container?.rotation ?: 0).toString(10)} stableRootCount=${session.stableRootCount.toString(10)} previousRequestedOrientation=${session.previousRequestedOrientation.toString(10)} requestedOrientation=${readAndroidRequestedOrientation().toString(10)} appOrientation=${readAndroidAppOrientation().toString(10)} displayRotation=${readAndroidDisplayRotation().toString(10)} previousDisplayRotation=${session.previousDisplayRotation.toString(10)} maximumWindow=${readAndroidMaximumWindowWidth().toString(10)}x${readAndroidMaximumWindowHeight().toString(10)} letterboxed=${isAndroidWindowLetterboxed(readRootContainerRect(rootContainer))} elapsedMs=${elapsed.toString(10)} fallbackReason=${session.lastFallbackReason} entryOrigin=${session.fullscreenEntryOrigin} physicalOrientation=${session.autoPhysicalOrientation} fullScreen=${session.isFullscreen}")
}

fun completeAndroidSystemFullscreenEntry(session: AndroidPlayerSession, fallbackReason: String = "") {
  clearAndroidFullscreenTransitionTimer(session)
  // An empty reason means the system landscape entry succeeded; any reason marks the result as the
  // adaptive fallback.
  session.fullscreenSystemFallback = fallbackReason.isNotEmpty()
  session.lastFallbackReason = fallbackReason
  session.fullscreenPhase = if (session.fullscreenSystemFallback) "fullscreen-adaptive-fallback" else "fullscreen-system"
  session.fullscreenTransitioning = false
  session.fullscreenTarget = ""
  session.isFullscreen = true
  session.fullscreenDirection = "horizontal"
  session.isVisible = true
  applyAndroidPlayerVisualLayout(session, session.normalRect, true)
  session.fullscreenEventActive = true
  logAndroidFullscreenState(session, if (session.fullscreenSystemFallback) "enter-fallback-applied" else "enter-layout-applied")
  emitAndroidFullscreenChangeEvent(session, true)
}

fun completeAndroidSystemFullscreenExit(session: AndroidPlayerSession, timeout: Boolean) {
  clearAndroidFullscreenTransitionTimer(session)
  // The pending rect is preferred only if it was reported after the exit began. Otherwise it falls
  // back to the saved normal rect, then to the last known rect.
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
  // Orientation is restored here, before the captured-orientation fields are reset further down.
  restoreAndroidRequestedOrientation(session, if (timeout) "exit-timeout-complete" else "exit-complete")
  logAndroidFullscreenState(session, if (timeout) "exit-timeout-restored" else "exit-layout-restored")
  emitAndroidFullscreenTransitionEvent(session, false)
  // The change-to-inline event is sent only if an enter change event was sent earlier.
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
  // A later exit will only accept pending rects reported after this point.
  session.fullscreenExitStartNormalRectRevision = session.pendingNormalRectRevision
  session.transitionStartedAtMs = 0
  session.previousRequestedOrientationCaptured = false
  session.previousAppOrientation = 0
  session.previousDisplayRotation = -1
  session.fullscreenStrategy = ""
  session.fullscreenEntryOrigin = ""
}

fun scheduleAndroidFullscreenTransitionPoll(session: AndroidPlayerSession, transitionSeq: Number) {
  clearAndroidFullscreenTransitionTimer(session)
  session.transitionTimer = setTimeout({
    runOnMainThread {
      val current = playerSessionMap.get(session.playerId)
      // The session is looked up again, and the callback does nothing if it was removed or its
      // transitionSeq has moved on. This way a forced reset or a newer request cancels any poll
      // that is still queued.
      if (current == null || !numberEquals(current.transitionSeq, transitionSeq)) {
        return@runOnMainThread
      }
      current.transitionTimer = -1
      val elapsed = Math.max(0, readAndroidNowMs() - current.transitionStartedAtMs)
      if (current.fullscreenPhase == "entering-system-landscape") {
        val rootRect = readRootContainerRect(getRootContainer())
        if (updateAndroidStableRoot(current, rootRect, true)) {
          completeAndroidSystemFullscreenEntry(current)
          return@runOnMainThread
        }
        if (elapsed >= ANDROID_FULLSCREEN_TRANSITION_TIMEOUT_MS) {
          completeAndroidSystemFullscreenEntry(current, if (hasUsableRect(rootRect)) "system-landscape-timeout" else "root-rect-invalid")
          return@runOnMainThread
        }
        scheduleAndroidFullscreenTransitionPoll(current, transitionSeq)
        return@runOnMainThread
      }
      if (current.fullscreenPhase == "exiting-system") {
        val rootRect = readRootContainerRect(getRootContainer())
        val orientationRestored = isAndroidPreviousOrientationRestored(current, rootRect)
        // A root rect whose shape does not yet match the previous orientation clears the
        // stable-root run, so rects seen mid-rotation never count toward stability.
        val rootStable = if (isAndroidRootOrientationRestored(current, rootRect)) {
          updateAndroidStableRoot(current, rootRect, false)
        } else {
          current.stableRootRect = AndroidPlayerRect()
          current.stableRootCount = 0
          false
        }
        val normalStable = updateAndroidStablePendingNormalRect(current)
        // Exit completes early only when the orientation, the root size and the reported normal
        // rect all agree. Otherwise it polls every 100 ms until 1800 ms have passed.
        if (orientationRestored && rootStable && normalStable) {
          completeAndroidSystemFullscreenExit(current, false)
          return@runOnMainThread
        }
        if (elapsed >= ANDROID_FULLSCREEN_TRANSITION_TIMEOUT_MS) {
          // This is set before completing, so the exit log records it;
          // completeAndroidSystemFullscreenExit then clears it.
          current.lastFallbackReason = "previous-orientation-timeout"
          completeAndroidSystemFullscreenExit(current, true)
          return@runOnMainThread
        }
        scheduleAndroidFullscreenTransitionPoll(current, transitionSeq)
      }
    }
  }, ANDROID_FULLSCREEN_TRANSITION_POLL_MS)
}

fun forceResetAndroidFullscreen(session: AndroidPlayerSession, reason: String, emitEvents: Boolean) {
  val wasEventActive = session.fullscreenEventActive
  val wasInline = session.fullscreenPhase == "inline"
  clearAndroidFullscreenTransitionTimer(session)
  // Bumping the sequence makes any queued transition poll ignore itself.
  session.transitionSeq += 1
  if (!wasInline && emitEvents) {
    session.fullscreenPhase = "exiting-system"
    session.fullscreenTransitioning = true
    session.fullscreenTarget = "exit"
    emitAndroidFullscreenTransitionEvent(session, false)
  }
  restoreAndroidRequestedOrientation(session, reason)
  // Unlike a normal exit, any usable pending rect is taken here, whatever its revision.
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
  // Layout is skipped when there is no container or no usable rect to restore.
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
  session.previousAppOrientation = 0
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
  val normalizedPlayerId = normalizePlayerId(playerId)
  val session = playerSessionMap.get(normalizedPlayerId) ?: return
  if (session.containerView == null) {
    return
  }
  if (session.fullscreenDisabled) {
    console.log("[GY-Android][UTS] fullscreen request blocked, id=${session.playerId} reason=fullscreen-disabled")
    return
  }
  if (session.fullscreenPhase != "inline" || session.isFullscreen) {
    logAndroidFullscreenState(session, "enter-ignored")
    return
  }
  // lastRect is saved as both the normal and pending rect so that exiting has an inline layout to
  // return to.
  if (hasUsableRect(session.lastRect)) {
    session.normalRect = session.lastRect
    session.pendingNormalRect = session.lastRect
  }
  session.fullscreenFrozenRect = AndroidPlayerRect()
  session.fullscreenExitStableRect = AndroidPlayerRect()
  session.fullscreenExitStableRectRevision = 0
  session.fullscreenExitStableCount = 0
  session.fullscreenExitStartedAtMs = 0
  session.isVisible = true
  session.lastFallbackReason = ""
  session.fullscreenEntryOrigin = origin
  // Only a manual request lifts auto re-entry suppression; other origins leave it unchanged.
  if (origin == "manual") {
    session.autoReentrySuppressed = false
  }
  // Because the flag is false, every request takes the fake-landscape path below.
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
    // If the orientation request fails, entry completes at once as a fallback, without polling.
    if (!requestAndroidSensorLandscape(session)) {
      completeAndroidSystemFullscreenEntry(session, "orientation-request-failed")
      return
    }
    scheduleAndroidFullscreenTransitionPoll(session, transitionSeq)
    return
  }
  session.fullscreenStrategy = "fake-landscape-phone"
  // The fake-landscape path finishes synchronously, and bumping the sequence still invalidates any
  // queued poll.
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

package uts.sdk.modules.gyVideoPlayerPro

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times

// Tap and swipe handling on the overlay, and the rate panel layout and its buttons.
private val playerSessionMap: Map<String, AndroidPlayerSession> = Map<String, AndroidPlayerSession>()
private val ANDROID_DOUBLE_TAP_MS: Number = 260
private val ANDROID_SWIPE_SEEK_FACTOR: Number = 0.16
private val ANDROID_SWIPE_MIN_DISTANCE: Number = 16
private val ANDROID_BLUE: Int = Color.rgb(19, 131, 237)

fun clearAndroidSingleTapTimer(session: AndroidPlayerSession) {
	// Bumping the sequence also invalidates a callback already queued for the main thread, which
	// clearTimeout cannot reach.
	session.singleTapTimerSeq = (session.singleTapTimerSeq + 1);
	if (!numberEquals(session.singleTapTimer, -1)) {
		clearTimeout(session.singleTapTimer);
		session.singleTapTimer = -1;
	}
}

fun handleAndroidOverlayTap(session: AndroidPlayerSession, x: Number, y: Number) {
	val now = readAndroidNowMs();
	val threshold = dp(session, 18).toDouble();
	val dx = (x - session.lastTapX);
	val dy = (y - session.lastTapY);
	val nearLastTap = (Math.abs(dx) <= threshold && Math.abs(dy) <= threshold);
	// A double tap needs both a gap of at most 260 ms and a second tap within 18 dp of the first
	// on each axis.
	if (session.lastTapTime > 0 && (now - session.lastTapTime) <= ANDROID_DOUBLE_TAP_MS && nearLastTap) {
		clearAndroidSingleTapTimer(session);
		// Resetting to 0 keeps a third quick tap from pairing with the second as another double
		// tap.
		session.lastTapTime = 0;
		showAndroidControls(session);
		if ((readPlayerState(session) == "playing")) {
			pauseAndroidPlayer(session.playerId, true, "overlay-double-tap-pause");
		} else {
			playAndroidPlayer(session.playerId, "overlay-double-tap-play");
		}
		showAndroidCenterFeedback(session);
		return;
	}
	session.lastTapTime = now;
	session.lastTapX = x;
	session.lastTapY = y;

	// 单击切换控件必须延迟执行。
	clearAndroidSingleTapTimer(session);
	session.singleTapTimerSeq = (session.singleTapTimerSeq + 1);
	val tapSeq = session.singleTapTimerSeq;
	// The sequence number, not the timer handle, decides whether this callback may act. Any later
	// tap or clear bumps it, so a stale callback that still fires does nothing.
	session.singleTapTimer = setTimeout({
		runOnMainThread {
			// Looks the session up again by id, so a session no longer in the map is never
			// toggled.
			val s = playerSessionMap.get(session.playerId);
			if (s != null) {
				if (numberEquals(s!!.singleTapTimerSeq, tapSeq)) {
					s!!.singleTapTimer = -1;
					toggleAndroidControls(s!!);
				}
			}
		};
	}, ANDROID_DOUBLE_TAP_MS);
}

fun updateAndroidSwipeSeek(session: AndroidPlayerSession, x: Number, y: Number, width: Number) {
	if (!session.enableProgressGesture) {
		return;
	}
	val duration = readDurationSeconds(session.player);
	// The negated comparisons also reject NaN. A zero width would otherwise divide by zero below.
	if (!(duration > 0) || !(width > 0)) {
		return;
	}
	val dx = (x - session.touchDownX);
	val dy = (y - session.touchDownY);
	val minDistance = Math.max(dp(session, ANDROID_SWIPE_MIN_DISTANCE).toDouble(), 1);
	// A swipe only starts once horizontal travel reaches the minimum (at least 1 px) and outweighs
	// vertical travel. After that, vertical drift no longer cancels it.
	if (!session.swiping && (Math.abs(dx) < minDistance || Math.abs(dx) < Math.abs(dy))) {
		return;
	}
	if (!session.swiping) {
		session.swiping = true;
		session.progressDragging = false;
		session.controlsVisible = true;
		session.ratePanelVisible = false;
		clearAndroidAutoHideTimer(session);
	}
	// Scaled by 0.16 of the duration per full width, so dragging across the whole view on a 600 s
	// video moves 96 s.
	val delta = ((dx / width) * duration * ANDROID_SWIPE_SEEK_FACTOR);
	// Clamped to the range 0 to duration, measured from the position captured at touch-down.
	session.swipeSeekTime = Math.min(duration, Math.max(0, (session.swipeStartTime + delta)));
	updateAndroidControlOverlay(session);
}

fun finishAndroidSwipeSeek(session: AndroidPlayerSession, shouldSeek: Boolean) {
	// Read before the flags are cleared. Only a swipe that actually started can seek, so a plain
	// tap never seeks to a stale time.
	val wasSwiping = session.swiping;
	val targetTime = session.swipeSeekTime;
	session.swiping = false;
	session.progressDragging = false;
	if (wasSwiping && shouldSeek) {
		seekAndroidPlayer(session.playerId, targetTime);
	}
	updateAndroidControlOverlay(session);
	resetAndroidAutoHideIfNeeded(session);
}

fun createAndroidRateOptionButton(session: AndroidPlayerSession, rate: Number): TextView? {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return null;
	}
	val button = TextView(activity as Context);
	button.gravity = Gravity.CENTER;
	button.textSize = 14f;
	button.setOnClickListener(AndroidRateClickListener(session.playerId, rate));
	return button;
}

fun readAndroidRatePanelHost(session: AndroidPlayerSession): ViewGroup? {
	if (isAndroidFullscreenVisual(session) && session.containerView != null) {
		return session.containerView as ViewGroup;
	}
	return getRootContainer();
}

fun attachAndroidViewToParent(view: View, parent: ViewGroup, params: FrameLayout.LayoutParams) {
	val currentParent = view.getParent();
	// A view may have only one parent. Detaching it first lets the panel move between hosts when
	// fullscreen changes.
	if (currentParent != parent) {
		if (currentParent != null) {
			(currentParent as ViewGroup).removeView(view);
		}
		parent.addView(view, params);
	} else {
		view.setLayoutParams(params);
	}
}

fun ensureAndroidRatePanel(session: AndroidPlayerSession) {
	val activity = UTSAndroid.getUniActivity();
	val parent = readAndroidRatePanelHost(session);
	if (activity == null || parent == null) {
		return;
	}
	if (session.rateShadeView == null) {
		val shade = FrameLayout(activity as Context);
		// The full-size shade swallows taps behind the panel, and a tap on it closes the panel.
		shade.setClickable(true);
		shade.setOnClickListener(AndroidControlClickListener(session.playerId, "close-rate"));
		session.rateShadeView = shade;
	}
	// The shade is attached before the panel so that, inside the same parent, the panel stays
	// above it.
	attachAndroidViewToParent(session.rateShadeView!!, parent, FrameLayout.LayoutParams(-1, -1));
	if (session.ratePanelView == null) {
		val panel = FrameLayout(activity as Context);
		// Clickable so taps inside the panel are not passed on to the shade and do not close it.
		panel.setClickable(true);
		session.ratePanelView = panel;
		val title = TextView(activity as Context);
		title.text = "倍速";
		title.gravity = Gravity.CENTER;
		title.textSize = 18f;
		title.setTextColor(Color.rgb(51, 51, 51));
		session.rateTitleView = title;
		panel.addView(title, FrameLayout.LayoutParams(-1, dp(session, 48)));
		session.rate075ButtonView = createAndroidRateOptionButton(session, 0.75);
		session.rate100ButtonView = createAndroidRateOptionButton(session, 1);
		session.rate125ButtonView = createAndroidRateOptionButton(session, 1.25);
		session.rate150ButtonView = createAndroidRateOptionButton(session, 1.5);
		session.rate175ButtonView = createAndroidRateOptionButton(session, 1.75);
		session.rate200ButtonView = createAndroidRateOptionButton(session, 2);
		if (session.rate075ButtonView != null) {
			panel.addView(session.rate075ButtonView!!);
		}
		if (session.rate100ButtonView != null) {
			panel.addView(session.rate100ButtonView!!);
		}
		if (session.rate125ButtonView != null) {
			panel.addView(session.rate125ButtonView!!);
		}
		if (session.rate150ButtonView != null) {
			panel.addView(session.rate150ButtonView!!);
		}
		if (session.rate175ButtonView != null) {
			panel.addView(session.rate175ButtonView!!);
		}
		if (session.rate200ButtonView != null) {
			panel.addView(session.rate200ButtonView!!);
		}
	}
	attachAndroidViewToParent(session.ratePanelView!!, parent, FrameLayout.LayoutParams(dp(session, 260), dp(session, 312)));
}

fun setRateOptionFrame(button: TextView?, session: AndroidPlayerSession, rate: Number, x: Number, y: Number, width: Number, height: Number, fullscreen: Boolean) {
	if (button == null) {
		return;
	}
	val normalized = normalizePlaybackRate(session.playbackRate);
	val target = normalizePlaybackRate(rate);
	// Both sides go through the same normalization, so the stored rate highlights the matching
	// button.
	val active = numberEquals(normalized, target);
	val background = if (fullscreen) Color.TRANSPARENT else if (active) Color.rgb(242, 246, 252) else Color.rgb(247, 247, 247);
	button.text = if (fullscreen) formatRate(rate) else formatNormalRateOptionText(rate);
	button.setTextColor(if (active) ANDROID_BLUE else (if (fullscreen) Color.WHITE else Color.rgb(51, 51, 51)));
	button.setBackground(makeAndroidRoundedDrawable(background, if (fullscreen) 0 else 4, session));
	val params = FrameLayout.LayoutParams(Math.round(width).toInt(), Math.round(height).toInt());
	params.leftMargin = Math.round(x).toInt();
	params.topMargin = Math.round(y).toInt();
	button.setLayoutParams(params);
}

fun layoutAndroidRatePanel(session: AndroidPlayerSession) {
	ensureAndroidRatePanel(session);
	val parent = getRootContainer();
	if (parent == null || session.rateShadeView == null || session.ratePanelView == null) {
		return;
	}
	val fullscreen = isAndroidFullscreenVisual(session);
	val visualWidth = if (fullscreen) readAndroidFullscreenContentWidth(session, parent!!) else (parent!!.getWidth() as Number);
	val visualHeight = if (fullscreen) readAndroidFullscreenContentHeight(session, parent!!) else (parent!!.getHeight() as Number);
	// A parent that has not been measured yet reports 0, and layout is skipped until it has a
	// size.
	if (!(visualWidth > 0) || !(visualHeight > 0)) {
		return;
	}
	// Both views are hidden when the session is not visible, even if the panel is flagged open.
	val visible = (session.ratePanelVisible && session.visible);
	session.rateShadeView!!.setVisibility(if (visible) View.VISIBLE else View.GONE);
	session.ratePanelView!!.setVisibility(if (visible) View.VISIBLE else View.GONE);
	if (!visible) {
		return;
	}
	session.rateShadeView!!.setBackgroundColor(if (fullscreen) Color.argb(46, 0, 0, 0) else Color.argb(92, 0, 0, 0));
	val panelParams = FrameLayout.LayoutParams(if (fullscreen) dp(session, 203) else (Math.round(visualWidth).toInt()), if (fullscreen) -1 else dp(session, 280));
	panelParams.gravity = if (fullscreen) Gravity.RIGHT else Gravity.BOTTOM;
	session.ratePanelView!!.setLayoutParams(panelParams);
	session.ratePanelView!!.setBackground(makeAndroidRoundedDrawable(if (fullscreen) Color.argb(194, 0, 0, 0) else Color.WHITE, if (fullscreen) 0 else 12, session));
	val previewWidth: Number = if (fullscreen) dp(session, 203) else (visualWidth);
	if (session.rateTitleView != null) {
		session.rateTitleView!!.setVisibility(if (fullscreen) View.GONE else View.VISIBLE);
		session.rateTitleView!!.setTextColor(Color.rgb(51, 51, 51));
		val titleParams = FrameLayout.LayoutParams(-1, if (fullscreen) dp(session, 72) else dp(session, 44));
		titleParams.topMargin = if (fullscreen) dp(session, 18) else dp(session, 10);
		session.rateTitleView!!.setLayoutParams(titleParams);
	}
	if (fullscreen) {
		val buttonHeight = (dp(session, 52) as Number);
		// Six 52 dp rows are centred vertically, but never closer than 42 dp to the top. At
		// density 1 with a height of 400: (400 - 312) / 2 = 44, and max(42, 44) = 44.
		val start = Math.max(dp(session, 42), (visualHeight - buttonHeight * 6) / 2);
		setRateOptionFrame(session.rate075ButtonView, session, 0.75, 0, start, previewWidth, buttonHeight, true);
		setRateOptionFrame(session.rate100ButtonView, session, 1, 0, start + buttonHeight, previewWidth, buttonHeight, true);
		setRateOptionFrame(session.rate125ButtonView, session, 1.25, 0, start + buttonHeight * 2, previewWidth, buttonHeight, true);
		setRateOptionFrame(session.rate150ButtonView, session, 1.5, 0, start + buttonHeight * 3, previewWidth, buttonHeight, true);
		setRateOptionFrame(session.rate175ButtonView, session, 1.75, 0, start + buttonHeight * 4, previewWidth, buttonHeight, true);
		setRateOptionFrame(session.rate200ButtonView, session, 2, 0, start + buttonHeight * 5, previewWidth, buttonHeight, true);
	} else {
		val padding = (dp(session, 12) as Number);
		val gap = (dp(session, 15) as Number);
		// Two columns share the width. At 375 wide: (375 - 24 - 15) / 2 = 168, which puts the
		// right column at 12 + 168 + 15 = 195.
		val width = ((previewWidth - padding * 2 - gap) / 2);
		val height = (dp(session, 41) as Number);
		val top = (dp(session, 82) as Number);
		val rowGap = (dp(session, 56) as Number);
		val leftColumnX = padding;
		val rightColumnX = padding + width + gap;
		setRateOptionFrame(session.rate075ButtonView, session, 0.75, leftColumnX, top, width, height, false);
		setRateOptionFrame(session.rate100ButtonView, session, 1, rightColumnX, top, width, height, false);
		setRateOptionFrame(session.rate125ButtonView, session, 1.25, leftColumnX, top + rowGap, width, height, false);
		setRateOptionFrame(session.rate150ButtonView, session, 1.5, rightColumnX, top + rowGap, width, height, false);
		setRateOptionFrame(session.rate175ButtonView, session, 1.75, leftColumnX, top + rowGap * 2, width, height, false);
		setRateOptionFrame(session.rate200ButtonView, session, 2, rightColumnX, top + rowGap * 2, width, height, false);
	}
	// The shade is raised first and the panel second, so the panel ends up above the shade and
	// above the rest of the overlay.
	session.rateShadeView!!.bringToFront();
	session.ratePanelView!!.bringToFront();
}

fun openAndroidRatePanel(session: AndroidPlayerSession) {
	session.controlsVisible = true;
	session.ratePanelVisible = true;
	// Stops auto-hide so the controls stay up while the panel is open.
	clearAndroidAutoHideTimer(session);
	updateAndroidControlOverlay(session);
}

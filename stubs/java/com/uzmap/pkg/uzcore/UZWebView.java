package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the module engine's web view: the page view that modules run in. It lives in the
 * host's activity, and modules insert their native views into it, or into one of its named
 * frames.
 */
public class UZWebView extends RelativeLayout {
	private final Activity activity;
	private final Map<String, ViewGroup> frames = new HashMap<String, ViewGroup>();

	public UZWebView(Activity activity) {
		super(activity);
		this.activity = activity;
		UZResourcesIDFinder.init(activity);
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Registers a frame of the page under its name, as the engine does when a page opens one.
	 */
	public void addFrame(String name, ViewGroup frame) {
		frames.put(name, frame);
	}

	/**
	 * The named frame, or this page when no frame has that name.
	 */
	public ViewGroup findFrame(String name) {
		ViewGroup frame = frames.get(name);
		return frame != null ? frame : this;
	}
}

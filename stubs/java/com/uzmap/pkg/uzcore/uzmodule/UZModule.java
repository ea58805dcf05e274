package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the module engine's module base class: a module belongs to one web view, runs in
 * its activity, and places native views in the page or in one of its frames.
 */
public class UZModule {
	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Activity context() {
		return webView.getActivity();
	}

	/**
	 * The engine's path forms turned into file paths, as UZModuleContext.makeRealPath does.
	 */
	public String makeRealPath(String path) {
		return new UZModuleContext(webView, null, null).makeRealPath(path);
	}

	public void startActivity(Intent intent) {
		context().startActivity(intent);
	}

	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
		webView.addView(view, params);
	}

	/**
	 * fixedOn names the frame the view goes into. A view that is not fixed would scroll with the
	 * frame's content; the stand-in's frames do not scroll, so both are placed the same way.
	 */
	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
		webView.findFrame(fixedOn).addView(view, params);
	}

	public void removeViewFromCurWindow(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}
}

package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

/**
 * Stand-in for the module engine's call context: one script call's options (JSON) and the way
 * back to whoever made the call. Every answer goes to the Callback given by the caller.
 */
public class UZModuleContext {
	public interface Callback {
		/** ret is the success value or null; err is the error value or null. */
		void onAnswer(JSONObject ret, JSONObject err, boolean delete);
	}

	private final UZWebView webView;
	private final JSONObject options;
	private final Callback callback;

	public UZModuleContext(UZWebView webView, JSONObject options, Callback callback) {
		this.webView = webView;
		this.options = options != null ? options : new JSONObject();
		this.callback = callback;
	}

	public String optString(String name) {
		return options.optString(name);
	}

	public String optString(String name, String fallback) {
		return options.optString(name, fallback);
	}

	public int optInt(String name) {
		return options.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return options.optInt(name, fallback);
	}

	public boolean optBoolean(String name) {
		return options.optBoolean(name);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return options.optBoolean(name, fallback);
	}

	public JSONObject optJSONObject(String name) {
		return options.optJSONObject(name);
	}

	public boolean isNull(String name) {
		return options.isNull(name);
	}

	/**
	 * Turns the engine's path forms into file paths: widget:// names the app's widget folder in
	 * the assets, fs:// the app's external files, cache:// its external cache and file:// a plain
	 * path. Any other path stays as it is.
	 */
	public String makeRealPath(String path) {
		if (path == null) {
			return null;
		}
		Context context = webView.getActivity();
		if (path.startsWith("widget://")) {
			return "file:///android_asset/widget/" + path.substring("widget://".length());
		}
		if (path.startsWith("fs://")) {
			return context.getExternalFilesDir(null).getAbsolutePath() + "/" + path.substring("fs://".length());
		}
		if (path.startsWith("cache://")) {
			return context.getExternalCacheDir().getAbsolutePath() + "/" + path.substring("cache://".length());
		}
		if (path.startsWith("file://")) {
			return path.substring("file://".length());
		}
		return path;
	}

	public void success(JSONObject ret, boolean delete) {
		callback.onAnswer(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		callback.onAnswer(ret, err, delete);
	}
}

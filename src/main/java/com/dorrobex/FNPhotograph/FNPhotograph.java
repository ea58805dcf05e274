/*
 * Bridges the script's open and close calls to CameraActivity through static state that the
 * activity reads: the open call's context and the isOpen flag.
 */
package com.dorrobex.FNPhotograph;

import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera module: open starts CameraActivity, which answers every event (show, takePhoto,
 * close, cameraError) through the context of that open call; close finishes it.
 */
public class FNPhotograph extends UZModule {
	/**
	 * Static and kept after close, so every answer, close included, goes to the open call's
	 * callback.
	 */
	public static UZModuleContext uzContext;
	/**
	 * Only open sets it. A second open while it is true does nothing, not even an answer.
	 */
	public static boolean isOpen = false;
	/**
	 * Clockwise turns applied to each capture before it is saved; the defaults suit the usual
	 * sensor mounting (back at 90, front at 270) for a portrait screen.
	 */
	public static int frontCameraRotatedValue = 270;
	public static int backCameraRotatedValue = 90;

	public FNPhotograph(UZWebView webView) {
		super(webView);
	}

	/**
	 * Options path, album and isShowAlbum are read by CameraActivity from this context; quality
	 * (0 to 100) is the JPEG quality of the saved pictures.
	 */
	public void jsmethod_open(UZModuleContext moduleContext) {
		if (isOpen) {
			return;
		}
		isOpen = true;
		uzContext = moduleContext;
		// The quality is stored globally in Storage before the activity starts, so it applies to
		// every capture until the next open.
		Storage.setStorageImageQuality(moduleContext.optInt("quality", 100));
		Intent intent = new Intent(context(), CameraActivity.class);
		startActivity(intent);
	}

	public void jsmethod_close(UZModuleContext moduleContext) {
		if (!isOpen) {
			return;
		}
		CameraActivity.finishActivity();
		JSONObject ret = new JSONObject();
		try {
			ret.put("eventType", "close");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// delete false keeps the open call's callback alive for later events.
		uzContext.success(ret, false);
	}
}

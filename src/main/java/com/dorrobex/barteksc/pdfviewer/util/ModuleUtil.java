/*
 * Shared helpers for the PDF module: fixed-shape error answers, map answers, and turning an engine
 * path into something a file reader can open.
 */
package com.dorrobex.barteksc.pdfviewer.util;

import com.dorrobex.pdfReader.FileUtils;
import com.dorrobex.pdfReader.PdfReader;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers to the script and path resolution for the PDF modules.
 */
public class ModuleUtil {

	/**
	 * Answers an error: ret {status: false}, err {msg: message}.
	 */
	public static void error(UZModuleContext uzContext, String message) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("msg", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// delete false, so the script's callback survives the error.
		uzContext.error(ret, err, false);
	}

	/**
	 * Answers the map as the success value; delete tells the engine whether the callback ends.
	 */
	public static void success(UZModuleContext uzContext, Map<String, Object> map, boolean delete) {
		uzContext.success(new JSONObject(map), delete);
	}

	/**
	 * The path as a readable file path. A widget asset is copied into the external cache first,
	 * named by the MD5 of the asset path, as the module names its other asset copies.
	 */
	public static String getReadPath(UZModule module, String path) {
		String realPath = module.makeRealPath(path);
		// Anything not in the assets is returned as resolved, without checking that it exists.
		if (realPath != null && realPath.startsWith(FileUtils.ASSET_PREFIX)) {
			String assetPath = realPath.substring(FileUtils.ASSET_PREFIX.length());
			String dir = module.context().getExternalCacheDir().getAbsolutePath();
			// The copy is rewritten on every call under the same MD5 name, so repeated opens of
			// one asset reuse one cache file.
			String copy = FileUtils.copyToSdcard(module.context(), assetPath, dir, PdfReader.md5(assetPath));
			if (copy != null) {
				return copy;
			}
		}
		// When the copy fails, the asset URL itself is returned.
		return realPath;
	}
}

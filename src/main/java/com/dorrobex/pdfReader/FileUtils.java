/*
 * Resolves the engine's path forms through UZModuleContext.makeRealPath and sorts the result into
 * packed assets and ordinary files. Assets are checked by opening them, and copied out through
 * copy when a real file is needed. copy owns both streams: it always closes the input, and it
 * removes a partly written target.
 */
package com.dorrobex.pdfReader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the module: resolves the engine's path forms and copies assets and streams into
 * files.
 */
public class FileUtils {
	/**
	 * What a widget:// path resolves to when the widget is packed in the app's assets.
	 */
	public static final String ASSET_PREFIX = "file:///android_asset/";

	/**
	 * A resolved path: a file path, or an asset path when isAsset is true.
	 */
	public static class FileInfo {
		public String filePath;
		public boolean isAsset;

		public FileInfo(String filePath, boolean isAsset) {
			this.filePath = filePath;
			this.isAsset = isAsset;
		}
	}

	/**
	 * Resolves a plain path or one of the engine's forms (widget://, fs://, cache://, file://).
	 * Returns null when the path names neither an asset nor an existing file.
	 */
	public static FileInfo getRealPath(Context context, UZModuleContext uzContext, String path) {
		String realPath = uzContext.makeRealPath(path);
		if (TextUtils.isEmpty(realPath)) {
			return null;
		}
		if (realPath.startsWith(ASSET_PREFIX)) {
			String assetPath = realPath.substring(ASSET_PREFIX.length());
			try {
				// Opening and closing the stream proves the asset exists; a missing asset throws,
				// and null is returned.
				context.getAssets().open(assetPath).close();
				return new FileInfo(assetPath, true);
			} catch (IOException e) {
				Log.e("FileUtils", "no asset " + assetPath);
				return null;
			}
		}
		// Directories and missing files both give null.
		if (!new File(realPath).isFile()) {
			return null;
		}
		return new FileInfo(realPath, false);
	}

	/**
	 * Copies the asset to dir/name and returns the copy's path, or null when the copy fails.
	 */
	public static String copyToSdcard(Context context, String assetPath, String dir, String name) {
		// An existing dir/name is overwritten; copy creates dir when it is missing.
		File target = new File(dir, name);
		try {
			copy(context.getAssets().open(assetPath), target);
			return target.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the stream to the file and closes the stream. A file left half written by a failure
	 * is deleted, so that no cache reuses it.
	 */
	public static void copy(InputStream input, File file) throws IOException {
		File parent = file.getParentFile();
		// The result of mkdirs is not checked; a failure shows up as the FileNotFoundException
		// from the stream below.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// The output is closed before the delete, and set to null so the finally block does
			// not close it a second time; the original exception is rethrown.
			if (output != null) {
				output.close();
				output = null;
			}
			file.delete();
			throw e;
		} finally {
			// The input is closed on success and failure alike, so callers must not use it
			// afterwards.
			input.close();
			if (output != null) {
				output.close();
			}
		}
	}
}

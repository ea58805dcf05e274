/*
 * Reads and writes the EXIF orientation tag of picture files and turns bitmaps in memory. Degrees
 * are clockwise and meaningful at 0, 90, 180 or 270.
 */
package com.dorrobex.FNPhotograph;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapToolkit {

	/**
	 * The clockwise rotation, in degrees, that the EXIF orientation of the picture at path asks
	 * for; 0 when it has none or cannot be read.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Mirrored orientations (flip, transpose, transverse) fall to the default case and
			// read as 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			// A read failure is only printed; the caller gets 0, the same as for an upright
			// picture.
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * The bitmap turned clockwise by degree; the bitmap itself when degree is a whole turn.
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		// Any multiple of 360, including 0 and -360, returns the same object rather than a copy; a
		// null bitmap passes straight through.
		if (bm == null || degree % 360 == 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// For 90 degrees, an 80 by 40 bitmap comes back 40 by 80; filtering is on, so the turned
		// pixels are smoothed.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/**
	 * Writes the EXIF orientation for degree (0 means upright) into the JPEG at path.
	 */
	public static void setPictureDegree(String path, int degree) {
		// Any degree other than 90, 180 or 270 (such as 45 or 360) writes the upright value.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (degree == 90) {
			orientation = ExifInterface.ORIENTATION_ROTATE_90;
		} else if (degree == 180) {
			orientation = ExifInterface.ORIENTATION_ROTATE_180;
		} else if (degree == 270) {
			orientation = ExifInterface.ORIENTATION_ROTATE_270;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			// A write failure is only printed; the caller is not told.
			exif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

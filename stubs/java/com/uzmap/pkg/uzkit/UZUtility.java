package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;

/**
 * Stand-in for the module engine's utilities: css pixels and colours as the page writes them,
 * dp to pixels, and file uris.
 */
public class UZUtility {

	public static int dipToPix(int dip) {
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)" and "rgba(r,g,b,a)" with a from 0 to 1; anything
	 * else is transparent.
	 */
	public static int parseCssColor(String css) {
		String c = css == null ? "" : css.trim().toLowerCase();
		try {
			if (c.matches("#[0-9a-f]{3}")) {
				return Color.rgb(Integer.parseInt(c.substring(1, 2), 16) * 17,
						Integer.parseInt(c.substring(2, 3), 16) * 17, Integer.parseInt(c.substring(3, 4), 16) * 17);
			}
			if (c.matches("#([0-9a-f]{6}|[0-9a-f]{8})")) {
				return Color.parseColor(c);
			}
			if (c.matches("rgba?\\(.*\\)")) {
				String[] p = c.substring(c.indexOf('(') + 1, c.length() - 1).split(",");
				int a = p.length > 3 ? Math.round(Float.parseFloat(p[3].trim()) * 255) : 255;
				return Color.argb(a, Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
			}
		} catch (RuntimeException e) {
			// falls through to transparent
		}
		return Color.TRANSPARENT;
	}

	/**
	 * "auto" (or nothing) fills the parent; a number, with or without "px", is taken as pixels.
	 */
	public static int parseCssPixel(String css) {
		if (css == null || css.trim().isEmpty() || css.trim().equals("auto")) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		}
		String v = css.trim();
		if (v.endsWith("px")) {
			v = v.substring(0, v.length() - 2);
		}
		return Math.round(Float.parseFloat(v));
	}

	public static Uri getUriForFile(Context context, File file) {
		return Uri.fromFile(file);
	}
}

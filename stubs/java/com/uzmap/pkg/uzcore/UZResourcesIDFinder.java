package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the module engine's resource finder: resolves the app's resource ids by name.
 */
public class UZResourcesIDFinder {
	private static Context context;

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	private static int find(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getResIdID(String name) {
		return find(name, "id");
	}

	public static int getResLayoutID(String name) {
		return find(name, "layout");
	}

	public static int getResDrawableID(String name) {
		return find(name, "drawable");
	}
}

package com.zalnevio.laguchandranandni;

import android.content.Context;

/**
 * Values the app falls back on.
 */
final class AppDefaults {

	/**
	 * No instances; the class holds only static helpers.
	 */
	private AppDefaults() {
	}

	// The theme's accent colour.
	static int getDefaultAccent(Context context) {
		return ThemeAttributes.getThemeColor(context, android.R.attr.colorAccent);
	}

	// The app's label; the colour is not used.
	static String getDefaultTitle(Context context, int color) {
		// loadLabel falls back to the package name when no label is set.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

package com.zalnevio.laguchandranandni;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes and colours from a context's theme.
 */
final class ThemeAttributes {

	private ThemeAttributes() {
	}

	// The resource id the theme attribute points at, or 0.
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	// The context with the theme laid over its own.
	static Context themeWrapper(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getPrimaryColor(Context context) {
		return getThemeColor(context, R.attr.colorPrimary);
	}

	// The colour of the theme attribute, or -1 when the theme has none.
	static int getThemeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		// -1 is the same int as opaque white, 0xFFFFFFFF.
		int color = a.getColor(0, -1);
		// Recycled right after reading, since TypedArrays are pooled.
		a.recycle();
		return color;
	}

	// The colour half-way, channel by channel, between the colour and the theme's primary colour.
	static int blendWith(Context context, int color) {
		int primary = getPrimaryColor(context);
		int result = 0;
		// Unsigned shifts keep each channel within 0..255, so a sum fits and no sign bits spill.
		for (int shift = 0; shift < 32; shift += 8) {
			// Alpha is averaged too; e.g. 0xFF0000FF with 0xFF00FF00 gives 0xFF007F7F.
			int mixed = (((color >>> shift) & 0xFF) + ((primary >>> shift) & 0xFF)) / 2;
			result |= mixed << shift;
		}
		return result;
	}
}

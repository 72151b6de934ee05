// Stand-in for the ad network: shows and loads no ad.
package com.zalnevio.laguchandranandni;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

	// Would put a banner into the layout; shows none.
	public static void attachBanner(Activity activity, LinearLayout layout) {
	}

	// Would load a new ad; loads none.
	public static void refresh() {
	}
}

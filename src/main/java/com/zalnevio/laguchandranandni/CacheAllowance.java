package com.zalnevio.laguchandranandni;

import android.os.Environment;

/**
 * Decides whether tracks may be cached.
 */
public class CacheAllowance {

	// The cache folder is on external storage, so it must be mounted writable.
	static boolean isAllowed() {
		// Read-only media reports MEDIA_MOUNTED_READ_ONLY and is refused.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

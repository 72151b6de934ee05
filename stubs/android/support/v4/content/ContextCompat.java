// Stand-in for the Android support library's ContextCompat: hands the work to the framework's
// Context.checkPermission for this process (before Android 6.0 a permission in the manifest is
// granted at install, so no request follows there).
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// No null check here, unlike the library, which throws IllegalArgumentException for a null
		// permission.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}

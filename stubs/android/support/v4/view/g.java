// Stand-in for the Android support library's MenuItem helper, under the shortened name "g" that
// the code calls: hands the work to the framework's MenuItem. The item must declare a collapsible
// action view (in the menu: actionViewClass and showAsAction "...|collapseActionView").
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

	// Shows the item's action view (the refresh progress) in place of its icon.
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	// Hides the item's action view again.
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}

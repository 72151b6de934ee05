// Stand-in for the Android support library's LinearLayoutManager: answers from the framework
// ListView inside the RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	// The position of the first row shown whole, or -1 when there is none.
	public int findFirstCompletelyVisibleItemPosition() {
		if (list == null) {
			return -1;
		}
		int top = list.getPaddingTop();
		int bottom = list.getHeight() - list.getPaddingBottom();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child.getTop() >= top && child.getBottom() <= bottom) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	public void scrollToPosition(int position) {
		// Throws when no list is set, whereas the library keeps the position for later.
		list.setSelection(position);
	}
}

// Stand-in for the Android support library's RecyclerView: a vertical list that hands the work to a
// framework ListView it holds as its only child. Each adapter item is one row of that ListView: the
// row view is the view holder's itemView, and the holder is kept as the row's tag.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

	final ListView list;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = new ListView(context);
		addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	// Only a hint for the real list's layout; the ListView needs none.
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layout.list = list;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		list.setAdapter(adapter != null ? adapter.rows : null);
	}

	public static abstract class Adapter<VH extends ViewHolder> {

		// What the ListView sees: one row per item, made and bound by the view holders.
		final BaseAdapter rows = new BaseAdapter() {
			@Override
			public int getCount() {
				return getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			@SuppressWarnings("unchecked")
			public View getView(int position, View convertView, ViewGroup parent) {
				VH holder;
				if (convertView == null) {
					// The view type is always 0, unlike the library, which passes
					// getItemViewType's value.
					holder = onCreateViewHolder(parent, 0);
					holder.itemView.setTag(holder);
				} else {
					holder = (VH) convertView.getTag();
				}
				onBindViewHolder(holder, position);
				return holder.itemView;
			}
		};

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		// Redraws the list.
		public final void notifyDataSetChanged() {
			rows.notifyDataSetChanged();
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public static abstract class LayoutManager {
		// The list it lays out, set by setLayoutManager.
		ListView list;
	}
}

package com.zalnevio.laguchandranandni;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with its title and description; the current track's
 * row is marked. A click plays the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		int position = -1; // the track the row shows

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
			description = itemView.findViewById(R.id.track_row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	// Background of the current track's row: the theme's primary colour, faint.
	private final int currentColor;
	Playlist playlist;

	TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		// Keeps the RGB and sets alpha to 0x40, about a quarter opaque; e.g. 0xFF3F51B5 becomes
		// 0x403F51B5.
		this.currentColor = (ThemeAttributes.getPrimaryColor(context) & 0x00FFFFFF) | 0x40000000;
		this.playlist = playlist;
	}

	// Shows another playlist.
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = inflater.inflate(R.layout.audio_track_row, parent, false);
		final TrackViewHolder holder = new TrackViewHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the holder's position at click time, so it follows rebinding; -1 before
				// the first bind.
				clickListener.onTrackClick(holder.position);
			}
		});
		// A long press opens the window's context menu, whose choice goes to the activity's
		// onContextItemSelected.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onTrackContextMenu(menu, holder.position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// The listeners are made once per holder, so the row's track is kept here for recycled
		// holders.
		holder.position = position;
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Moving the current index needs a rebind to move the mark.
		boolean current = position == playlist.currentIndex();
		holder.itemView.setActivated(current);
		holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, so onBindViewHolder is not called.
		return playlist != null ? playlist.size() : 0;
	}
}

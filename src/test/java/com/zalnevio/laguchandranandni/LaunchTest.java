/*
 * Launches the app as on a fresh install with native graphics and lets 1200 ms pass. It then
 * prints the toolbar title, each playlist row with a star on the current one, the now-playing
 * title, the elapsed and total time, and which button shows. Finally it draws the decor view into
 * target/screen.png. The asserts expect three bundled rows, a saved playlist file, AudioService
 * playing index 0 and the pause button visible.
 */
package com.zalnevio.laguchandranandni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches the app as Android would, prints what the screen shows and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void freshInstallListsTheBundledTracksAndPlaysTheFirst() throws Exception {
		AppHost host = new AppHost();
		Audio265826 activity = host.start();
		// Lets time pass so playback is under way before the screen is read.
		host.pass(1200);

		System.out.println("Toolbar: " + activity.getActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.playlist.getItem(i);
			System.out.println("Row " + i + (i == adapter.playlist.currentIndex() ? " *" : "  ") + " " + item.title + " - " + item.description);
		}
		System.out.println("Now playing: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		// The pause button shows while playing, so its visibility tells which state the screen
		// displays.
		boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
		System.out.println("Showing: " + (playing ? "pause" : "play"));
		save(activity);

		assertEquals(3, adapter.getItemCount());
		assertTrue(new File(activity.getFilesDir(), "Audio265826_playlist.json").exists());
		assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
		assertEquals(0, host.audio().getPlaylist().currentIndex());
		assertTrue(playing);
	}

	private static String text(Audio265826 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void save(Audio265826 activity) throws Exception {
		// Runs pending main-looper work so the views have their final layout and text; the bitmap
		// size is taken from that layout.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the test run's working directory, so the target folder must
		// already exist there.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

/*
 * Each test starts the app, which begins playing the first track, and lets 1200 ms pass. Clicks
 * and menu items go through the real views, after which the host is settled. The test then
 * compares AudioService's state with what the screen shows. The timings rely on each bundled track
 * lasting 3000 ms.
 */
package com.zalnevio.laguchandranandni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing the tracks: the music controls and options menu drive AudioService, which the screen follows. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppHost host;
	private Audio265826 activity;

	@Before
	public void startPlayingTheFirstTrack() {
		host = new AppHost();
		activity = host.start();
		// After this, track 1 is about 1200 ms in, which lets the resume check expect a position
		// of at least 1000 ms.
		host.pass(1200);
	}

	@Test
	public void playPauseAndStopSwapTheButtonsAndShowTheTrack() {
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals("Track 1", text(R.id.track_title));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audio().getPlaybackState());
		assertTrue(shows(R.id.play));
		assertFalse(shows(R.id.pause));
		// While paused, the current time blinks: its visibility changes after 500 ms and is back
		// after another 500.
		View time = activity.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		host.pass(500);
		assertNotEquals(shown, time.getVisibility());
		host.pass(500);
		assertEquals(shown, time.getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
		// Since 1200 ms had passed before the pause, a resumed track is at 1000 ms or later; a
		// restarted one would be near 0.
		assertTrue("resumed, not restarted", host.audio().getPosition() >= 1000);
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals(View.VISIBLE, time.getVisibility());

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
		assertTrue(shows(R.id.play));
		// Stopping clears the title text.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveThePlayerOrOnlyTheSelectionWhenStopped() {
		click(R.id.next);
		assertEquals(1, host.audio().getPlaylist().currentIndex());
		assertTrue(host.audio().isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(0, host.audio().getPlaylist().currentIndex());
		assertEquals("Track 1", text(R.id.track_title));

		// When stopped, next and prev only move the highlighted row: next, next, prev leaves row 1
		// active, and no track is loaded.
		menu(R.id.stop);
		click(R.id.next);
		assertTrue(rowActive(1));
		click(R.id.next);
		click(R.id.prev);
		assertTrue(rowActive(1));
		assertFalse(rowActive(0));
		assertTrue(host.audio().isStopped());
		assertFalse(host.audio().hasTrackLoaded());
	}

	@Test
	public void draggingTheSeekBarSeeksAndTheTimeFollows() {
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true stands for a drag; 2000 ms is shown as 0:02.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.settle();
		assertEquals(2000, host.audio().getPosition());
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, bar.getProgress());

		// Back to the start; the ticker moves the bar and the time on.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		// After seeking to 0 and passing 2000 ms, track 1 (3000 ms long) is still current and the
		// bar has moved on at least 1000; the time text follows the bar's own progress.
		host.pass(2000);
		assertEquals(0, host.audio().getPlaylist().currentIndex());
		assertTrue(bar.getProgress() >= 1000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEndOfATrack() {
		// Track 1 started at 0 ms and ends at 3000 ms; each following track lasts 3000 ms more.
		click(R.id.indicator_repeat); // OFF -> ONE_TRACK
		// Under ONE_TRACK, track 1's end restarts it rather than moving to index 1.
		host.pass(3000);
		assertEquals(0, host.audio().getPlaylist().currentIndex());
		assertTrue(host.audio().isPlaying());

		menu(R.id.repeat_mode_all);
		// Under ALL_TRACKS, the track 3 reached by prev ends within 3300 ms and playback wraps to
		// index 0.
		click(R.id.prev); // the last track
		host.pass(3300);
		assertEquals(0, host.audio().getPlaylist().currentIndex());
		assertTrue(host.audio().isPlaying());

		menu(R.id.repeat_mode_off);
		// With repeat off, every 3000 ms moves one track on; after the last track ends, playback
		// stops at index 2 with an empty title.
		host.pass(3000);
		assertEquals(1, host.audio().getPlaylist().currentIndex());
		host.pass(3000);
		assertEquals(2, host.audio().getPlaylist().currentIndex());
		assertTrue(host.audio().isPlaying());
		host.pass(3000);
		assertTrue(host.audio().isStopped());
		assertEquals(2, host.audio().getPlaylist().currentIndex());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheErrorAsTitle() {
		// The service holds the activity's list: its second track now names no asset.
		host.audio().getPlaylist().getItem(1).uri = "missing.wav";
		// Opening the asset fails, so the player stops and the title shows the error with the
		// track's title.
		click(R.id.next);
		assertTrue(host.audio().isStopped());
		assertEquals("Unable to play Track 2", text(R.id.track_title));
		assertTrue(shows(R.id.play));
	}

	private void click(int id) {
		assertTrue(activity.findViewById(id).performClick());
		host.settle();
	}

	private void menu(int id) {
		assertTrue(shadowOf(activity).clickMenuItem(id));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The recycler's first child is a ListView, which holds views only for visible rows, so the
	 * index is offset by the first visible position.
	 */
	private boolean rowActive(int i) {
		ListView list = (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
		return list.getChildAt(i - list.getFirstVisiblePosition()).isActivated();
	}
}

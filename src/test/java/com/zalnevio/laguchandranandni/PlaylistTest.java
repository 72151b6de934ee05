/*
 * Tests the playlist manager service and the Playlist class. The app-level tests name the
 * manager's broadcasts by what follows MANAGER plus "broadcast." and check their order. A fresh or
 * stale start gives NOT_LOADED, EXPANDED, SAVED; a recent saved file gives LOADED, SAVED. The
 * manager's current playlist is static state, so tests set it before SAVE and clear it before
 * LOAD. The unit tests build three-track lists with threeTracks and call advance and previous
 * directly.
 */
package com.zalnevio.laguchandranandni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toolbar;

import com.zalnevio.laguchandranandni.Playlist.PlaylistTrigger;
import com.zalnevio.laguchandranandni.Playlist.RepeatMode;
import com.zalnevio.laguchandranandni.Playlist.ShuffleMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist: loaded, expanded and saved by the playlist manager, its modes and its play order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Actions and broadcasts share this prefix; extras use the different EXTRA prefix.
	 */
	private static final String MANAGER = "com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.";
	private static final String EXTRA = "com.zalnevio.laguchandranandni.PlaylistManager.extra.";
	/**
	 * The saved list lives in the app's files folder; read, write and the file checks all use this
	 * name.
	 */
	private static final String FILE = "Audio265826_playlist.json";

	@Test
	public void freshInstallExpandsTheBundledTracksAndSavesTheirFolder() throws Exception {
		AppHost host = new AppHost();
		Audio265826 activity = host.start();

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts(host));
		// The NOT_FOUND status shows that no saved file existed.
		assertEquals("NOT_FOUND", broadcast(host, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// The next start plays from the saved list: each track must be found in its folder of the assets.
		JSONObject saved = new JSONObject(read(activity));
		JSONArray items = saved.getJSONArray("items");
		assertEquals(3, items.length());
		for (int i = 0; i < items.length(); i++) {
			// open throws if a track's folder and uri do not name a bundled asset, which fails the
			// test.
			activity.getAssets().open(saved.getString("folder") + "/" + items.getJSONObject(i).getString("uri")).close();
		}
	}

	@Test
	public void newStartReusesTheSavedListWithinADayAndExpandsAnOlderOne() throws Exception {
		AppHost host = new AppHost();
		Audio265826 activity = host.start();
		// Selecting row 1 makes track 2 current, and the next start must restore this selection
		// from the saved file.
		row(activity, 1).performClick();
		host.settle();

		stop(host);
		activity = host.start();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts(host));
		assertEquals(1, adapter(activity).playlist.currentIndex());
		assertEquals("Track 2", host.audio().getCurrentItem().title);

		// Two days later
		stop(host);
		JSONObject saved = new JSONObject(read(activity));
		// Backdating by 2 × 86400000 ms puts the file two days in the past, so the next start
		// reports it STALE and expands anew.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		write(activity, saved.toString());
		activity = host.start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts(host));
		assertEquals("STALE", broadcast(host, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void refreshExpandsAndSavesTheListAgainShowingProgressMeanwhile() throws Exception {
		AppHost host = new AppHost();
		Audio265826 activity = host.start();
		File file = new File(activity.getFilesDir(), FILE);
		// With the file deleted, its return proves that the refresh saved it.
		assertTrue(file.delete());
		Playlist before = adapter(activity).playlist;
		MenuItem refresh = menu(activity).findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		// Clearing the record leaves only the refresh's broadcasts to compare.
		shadowOf(host.app).clearBroadcastIntents();

		menu(activity).performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		// The manager expands and saves; the progress shows until its broadcast arrives.
		host.deliver(shadowOf(host.app).getNextStartedService());
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts(host));
		// A new Playlist object with three items has replaced the old one.
		assertNotSame(before, adapter(activity).playlist);
		assertEquals(3, adapter(activity).playlist.size());
		assertTrue(file.exists());
	}

	@Test
	public void shuffleAndRepeatFollowButtonsAndMenuAndSurviveANewStart() throws Exception {
		AppHost host = new AppHost();
		Audio265826 activity = host.start();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
		menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals(ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
		menu(activity).performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertEquals(ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());

		// Starting from OFF, the repeat indicator cycles ONE_TRACK, ALL_TRACKS, OFF.
		for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(mode, host.audio().getRepeatMode());
		}
		// Menu items set a mode directly in any order; after this loop the mode is ALL_TRACKS.
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_off, R.id.repeat_mode_all};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.OFF, RepeatMode.ALL_TRACKS};
		for (int i = 0; i < items.length; i++) {
			menu(activity).performIdentifierAction(items[i], 0);
			assertEquals(modes[i], host.audio().getRepeatMode());
		}
		menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);

		// Without the saved file the new list is expanded: its modes can only come from the preferences.
		stop(host);
		assertTrue(new File(activity.getFilesDir(), FILE).delete());
		activity = host.start();
		// Shuffle on and repeat all are the last values set above.
		assertEquals(ShuffleMode.SHUFFLE, adapter(activity).playlist.shuffleMode);
		assertEquals(RepeatMode.ALL_TRACKS, adapter(activity).playlist.repeatMode);
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatModeAndTheShuffleOrder() {
		// At the last index, an automatic advance under the default mode fails and stays at 2. A
		// manual advance wraps to 0, and previous wraps back to 2.
		Playlist list = threeTracks("a");
		list.setCurrentIndex(2);
		assertFalse(list.advance(PlaylistTrigger.AUTOMATIC));
		assertEquals(2, list.currentIndex());
		assertTrue(list.advance(PlaylistTrigger.MANUAL));
		assertEquals(0, list.currentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.currentIndex());

		// ONE_TRACK keeps index 2 on an automatic advance; ALL_TRACKS wraps it to 0.
		list.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(list.advance(PlaylistTrigger.AUTOMATIC));
		assertEquals(2, list.currentIndex());
		list.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(list.advance(PlaylistTrigger.AUTOMATIC));
		assertEquals(0, list.currentIndex());

		// Order 2, 0, 1
		list.shuffleMode = ShuffleMode.SHUFFLE;
		// The shuffle order is the play order of indexes. From 2 the next is 0; two steps back
		// from 0 give 2, then 1; an automatic step from 1 wraps to 2 under ALL_TRACKS.
		list.shuffleOrder = Arrays.asList(2, 0, 1);
		list.setCurrentIndex(2);
		assertTrue(list.advance(PlaylistTrigger.MANUAL));
		assertEquals(0, list.currentIndex());
		assertTrue(list.previous());
		assertTrue(list.previous());
		assertEquals(1, list.currentIndex());
		assertTrue(list.advance(PlaylistTrigger.AUTOMATIC));
		assertEquals(2, list.currentIndex());
		list.repeatMode = RepeatMode.OFF;
		// Index 1 is last in the order, so with repeat off an automatic advance fails.
		list.setCurrentIndex(1);
		assertFalse(list.advance(PlaylistTrigger.AUTOMATIC));

		// A list built with no tracks cannot advance, even manually.
		assertFalse(new Playlist.PlaylistBuilder("e", null).build().advance(PlaylistTrigger.MANUAL));
	}

	@Test
	public void listsMatchByTheirId() {
		// Lists match when their ids are equal; null ids never match, and neither does a null
		// list.
		assertTrue(threeTracks("a").matches(threeTracks("a")));
		assertFalse(threeTracks("a").matches(threeTracks("b")));
		assertFalse(threeTracks(null).matches(threeTracks(null)));
		assertFalse(threeTracks("a").matches(null));
	}

	@Test
	public void aSavedListLoadsBackWithItsItemsModesFolderAndSelection() {
		AppHost host = new AppHost();
		Playlist list = threeTracks("a");
		list.folder = "Audio265826/playlist_748354_417767_265826";
		list.shuffleMode = ShuffleMode.SHUFFLE;
		list.repeatMode = RepeatMode.ONE_TRACK;
		list.setCurrentIndex(2);
		// SAVE writes the static current playlist; clearing it before LOAD means every loaded
		// value comes from the file.
		Audio265826_PlaylistManager.setCurrentPlaylist(list);
		host.deliver(manager("SAVE", FILE));
		Audio265826_PlaylistManager.setCurrentPlaylist(null);
		host.deliver(manager("LOAD", FILE));

		// A file saved just now loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio265826_PlaylistManager.getStatus(host.app));
		Playlist loaded = Audio265826_PlaylistManager.getCurrentPlaylist();
		assertEquals(list.items, loaded.items);
		assertEquals(list.shuffleOrder, loaded.shuffleOrder);
		assertEquals(list.folder, loaded.folder);
		assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(2, loaded.currentIndex());
		assertTrue(loaded.matches(list));
	}

	@Test
	public void theManagerReportsDamagedFilesAndMissingArguments() throws Exception {
		AppHost host = new AppHost();
		// Truncated JSON makes LOAD report only NOT_LOADED.
		write(host.app, "{\"timestamp\": 1, \"items\": [");
		host.deliver(manager("LOAD", FILE));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), managerBroadcasts(host));

		shadowOf(host.app).clearBroadcastIntents();
		// LOAD without a FILENAME extra is an ERROR with status ERROR_LOADING.
		host.deliver(manager("LOAD", null));
		assertEquals("ERROR_LOADING", broadcast(host, "ERROR").getStringExtra(EXTRA + "STATUS"));

		shadowOf(host.app).clearBroadcastIntents();
		// SAVE with no current playlist fails with ERROR_SAVING, which also becomes the manager's
		// status.
		Audio265826_PlaylistManager.setCurrentPlaylist(null);
		host.deliver(manager("SAVE", FILE));
		assertEquals("ERROR_SAVING", broadcast(host, "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio265826_PlaylistManager.getStatus(host.app));

		// An EXPAND that reaches a cancelled manager is reported once, as cancelled.
		shadowOf(host.app).clearBroadcastIntents();
		// CANCEL goes straight to the manager instance; the later EXPAND, even with a list set,
		// yields a single ERROR broadcast and status CANCELLED_EXPANDING.
		host.service(Audio265826_PlaylistManager.class).onStartCommand(manager("CANCEL", null), 0, 1);
		Audio265826_PlaylistManager.setCurrentPlaylist(threeTracks("a"));
		host.deliver(manager("EXPAND", FILE));
		assertEquals(Arrays.asList("ERROR"), managerBroadcasts(host));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio265826_PlaylistManager.getStatus(host.app));
	}

	/**
	 * Two ASSET tracks and one REMOTE track; the titles double as descriptions, and the id may be
	 * null.
	 */
	private static Playlist threeTracks(String id) {
		String[] files = {"track_01.wav", "track_02.wav", "track_03.wav"};
		String[] titles = {"One", "Two", "Three"};
		String[] types = {"ASSET", "ASSET", "REMOTE"};
		return new Playlist.PlaylistBuilder(id, "T").addTracks(files, titles, titles, types).build();
	}

	/**
	 * FILENAME is left out when null, which the missing-argument test relies on.
	 */
	private static Intent manager(String action, String filename) {
		Intent intent = new Intent(MANAGER + "action." + action, null, RuntimeEnvironment.getApplication(),
				Audio265826_PlaylistManager.class);
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	// The playlist manager's broadcasts so far, by their short names; later ones are left for the next look.
	private static List<String> managerBroadcasts(AppHost host) {
		List<String> names = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(MANAGER + "broadcast.")) {
				names.add(intent.getAction().substring((MANAGER + "broadcast.").length()));
			}
		}
		return names;
	}

	/**
	 * Returns the first matching broadcast, or null if none was sent.
	 */
	private static Intent broadcast(AppHost host, String name) {
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if ((MANAGER + "broadcast." + name).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	// Leaves the activity as the user would; the services keep running.
	private static void stop(AppHost host) {
		// destroy makes the next host.start create a new activity; clearing the broadcasts lets
		// the next look see only what that start sends.
		host.controller.pause().stop().destroy();
		host.settle();
		shadowOf(host.app).clearBroadcastIntents();
	}

	private static TrackListAdapter adapter(Audio265826 activity) {
		return (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	private static android.view.View row(Audio265826 activity, int i) {
		ListView list = (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/**
	 * The options menu is the toolbar's menu.
	 */
	private static Menu menu(Audio265826 activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private static String read(android.content.Context context) throws Exception {
		return new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
	}

	private static void write(android.content.Context context, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}
}

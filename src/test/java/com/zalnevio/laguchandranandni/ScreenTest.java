/*
 * Drives the main activity through the host and checks what the screen shows: tapping a row, the
 * toolbar's share and go-to items, a row's context-menu share, and the time readout while paused
 * and playing. Each test gets a fresh activity from host.start and stores it in the field that
 * every helper reads. The row and clickOptionsItem helpers settle the host before touching views,
 * so rows and dialogs exist and clicks take effect before the asserts run. Rows are reached
 * through the ListView held as the RecyclerView's first child.
 */
package com.zalnevio.laguchandranandni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen: rows, the share and go-to menu items, the time readout and its blink. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * JUnit builds a new test instance for each test method, so no host state carries from one
	 * test to the next.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Set by each test from host.start; the helpers read it, so a test must call start before any
	 * of them.
	 */
	private Audio265826 activity;

	@Test
	public void tappingARowPlaysThatTrackAndMarksOnlyItsRow() {
		activity = host.start();
		row(1).performClick();
		host.pass(500);

		assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
		assertEquals(1, host.audio().getPlaylist().currentIndex());
		assertEquals("Track 2", host.audio().getTrackTitle());
		// Checks rows 0 to 2 and expects activation only where i is 1, so the test fails if a
		// stale mark is left on another row.
		for (int i = 0; i < 3; i++) {
			assertEquals("row " + i, i == 1, row(i).isActivated());
		}
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheRowsTrack() {
		activity = host.start();
		host.pass(500);
		// Nothing was tapped, so the share after 500 ms must name the first track, "Track 1".
		clickOptionsItem(R.id.share);
		assertShared("Track 1");

		row(2).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// The share entry is found by its group id, not its position; if several match, the last
		// one wins.
		int share = -1;
		for (int k = 0; k < items.getCount(); k++) {
			if (((MenuItem) items.getItemAtPosition(k)).getGroupId() == 4) {
				share = k;
			}
		}
		items.performItemClick(items.getChildAt(share), share, 0);
		host.settle();
		assertShared("Track 3");
	}

	@Test
	public void goToCurrentTrackToastsThatNoneIsPlaying() {
		activity = host.start();
		clickOptionsItem(R.id.goto_current_track);
		// No time passes after start, so nothing is playing yet and only the toast answers.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pausedTimeBlinksUntilPlayAndTimesReadMinutesAndSeconds() {
		activity = host.start();
		host.pass(1000);
		// After 1000 ms the readout is 0:01, minutes then seconds padded to two digits, against a
		// total of 0:03.
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:03", text(R.id.time_total));

		activity.findViewById(R.id.pause).performClick();
		host.settle();
		View time = activity.findViewById(R.id.time_current);
		// Pausing shows the time at once; each later 500 ms step flips it between visible and
		// invisible.
		assertEquals(View.VISIBLE, time.getVisibility());
		host.pass(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.pass(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.pass(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		activity.findViewById(R.id.play).performClick();
		host.settle();
		// Play makes it visible again and stops the blink, so it stays visible 500 ms later.
		assertEquals(View.VISIBLE, time.getVisibility());
		host.pass(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	private View row(int i) {
		host.settle();
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recycler);
		ListView list = (ListView) rv.getChildAt(0);
		// getChildAt counts only the children on screen, so the first visible position is
		// subtracted; with position 0 first, row 2 is child 2.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	// Picks the item from the menu the toolbar (the action bar) shows.
	private void clickOptionsItem(int id) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// performIdentifierAction returns false when no item has that id, so a missing menu item
		// fails here.
		assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
		host.settle();
	}

	private void assertShared(String title) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Only the prefix is checked: the listening_to string formatted with the title, with any
		// further text allowed.
		assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, title)));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

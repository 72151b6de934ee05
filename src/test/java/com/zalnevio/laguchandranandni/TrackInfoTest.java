/*
 * Opens the track-info dialog from a track's context menu and checks its views in two cases. One
 * is a bundled track, first without tags and then with title and artist tags fed through
 * Robolectric's metadata retriever shadow. The other is a live stream whose status page is served
 * by a local JDK HttpServer, first while it answers and then once it is stopped. saveLivePlaylist
 * must write its file before host.start so the activity loads the live item. Each check runs
 * choose, then host.settle, then infoView, and closeInfo must come between two openings so the
 * second shows fresh content.
 */
package com.zalnevio.laguchandranandni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Track info from a track's context menu: a bundled track's tags, a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Test
	public void bundledTrackShowsWaitThenItsTagsElseTheListTitle() {
		// The host is made inside each test because the live test must save its playlist before a
		// host starts.
		AppHost host = new AppHost();
		Audio265826 activity = host.start();
		choose(activity, 1, "Track info");
		Dialog wait = ShadowDialog.getLatestDialog();
		// Right after the choice, before any settling, a progress dialog is showing.
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		// (The app then removes it; Robolectric's removeDialog forgets a dialog without dismissing it.)
		host.settle();
		View info = infoView();
		assertEquals(activity.getString(R.string.track_info_dialog_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// With no tags, the title falls back to the list's "Track 2" and the description comes
		// from the list.
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("Second bundled track", text(info, R.id.description_text));
		closeInfo(activity);

		// The retriever knows the bundled file's tags (Robolectric keys a descriptor source by the fd: name them all).
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset";
			}
		});
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
		choose(activity, 1, "Track info");
		host.settle();
		info = infoView();
		assertEquals("Tagged title", text(info, R.id.title_text));
		assertEquals("Tagged artist", text(info, R.id.artist_text));
		// The tags carry no description, so it still comes from the list.
		assertEquals("Second bundled track", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsStatusPageElseOnlyTitleAndDescription() throws Exception {
		// Port 0 lets the system pick a free port; the test reads it back from getAddress when
		// building the stream URI.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The numbers come back in the order checked below: 3 listeners of 25, peak 10,
				// max 100, 128 kbps. The text after the sixth comma, "Some, Song", keeps its own
				// comma as the song title.
				byte[] body = "<html><body>3,1,10,100,25,128,Some, Song</body></html>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			// The stream's path is "/;stream.mp3", yet the expected status text comes from the
			// /7.html handler on the same host and port.
			saveLivePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
			AppHost host = new AppHost();
			Audio265826 activity = host.start();
			choose(activity, 0, "Track info");
			host.settle();
			View info = infoView();
			// The expected texts join their lines with the platform line separator.
			String nl = System.getProperty("line.separator");
			assertEquals("Radio" + nl + nl + "Some, Song", text(info, R.id.title_text));
			assertEquals("Stream is online" + nl + "Listeners: 3 of 25" + nl + "Peak listeners: 10" + nl
					+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("Live radio", text(info, R.id.description_text));
			closeInfo(activity);

			// With the server stopped the page can't be fetched, so only the title shows and the
			// status view is GONE.
			server.stop(0);
			choose(activity, 0, "Track info");
			host.settle();
			info = infoView();
			assertEquals("Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("Live radio", text(info, R.id.description_text));
		} finally {
			// Stops the server even when an assertion fails earlier in the try block.
			server.stop(0);
		}
	}

	/** Saves a playlist of one live stream as the activity's own, fresh, so the start loads it. */
	static void saveLivePlaylist(String uri) throws Exception {
		// The same time serves as both timestamp and createdAt, so the saved playlist is fresh at
		// start.
		long now = System.currentTimeMillis();
		String name = Audio265826.class.getName();
		String json = "{\"timestamp\":" + now + ",\"id\":\"" + name + "\",\"className\":\"" + name
				+ "\",\"createdAt\":" + now + ",\"source\":\"AUTOMATIC\",\"state\":\"COMPLETE\","
				+ "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"selectedIndex\":0,\"items\":[{\"uri\":\""
				+ uri + "\",\"title\":\"Radio\",\"description\":\"Live radio\",\"type\":\"LIVE\"}],\"shuffleOrder\":[0]}";
		// The activity loads its playlist from this file name in app-private storage.
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio265826_playlist.json", Context.MODE_PRIVATE);
		out.write(json.getBytes("UTF-8"));
		out.close();
	}

	/** Long-clicks a track's row and picks the context menu item with this label. */
	static void choose(Audio265826 activity, int row, String label) {
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recycler);
		ListView list = (ListView) rv.getChildAt(0);
		// The row's child index is its position minus the first visible position.
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int k = 0; k < items.getCount(); k++) {
			// Compares each adapter item's toString with the label and clicks the first match.
			if (label.equals(items.getAdapter().getItem(k).toString())) {
				items.performItemClick(items.getChildAt(k), k, 0);
				return;
			}
		}
		// Reached only when no item carries the label, failing the test.
		throw new AssertionError("No menu item " + label);
	}

	/** Closes the info dialog. Android prepares it again on each showDialog, Robolectric only when it creates it. */
	private static void closeInfo(Audio265826 activity) {
		// Dismiss hides the dialog; removeDialog then makes the activity build it anew on the next
		// opening, so the new info is prepared.
		ShadowDialog.getLatestDialog().dismiss();
		activity.removeDialog(2);
	}

	private static View infoView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is showing, so a closed dialog's views are never read.
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.scrollview);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

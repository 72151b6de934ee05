/*
 * Tests for AudioCacheService, run against an HTTP server that each test starts on a free loopback
 * port. The server answers every path with a 20000-byte body, sent as audio unless the path ends
 * in .html. A path starting with /slow sends 1000 bytes and then waits on a latch, so a test can
 * cancel a download partway through. Commands reach the service as intents built by send or
 * command. Results are read from the service's state, the files in its cache folder and the
 * broadcasts recorded by the Robolectric shadow application.
 */
package com.zalnevio.laguchandranandni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache as the activity joins it: loading and saving the map, downloading, cancelling, deleting, syncing. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Every action and extra name starts with this prefix, so these strings must match the names
	 * the service uses.
	 */
	private static final String PREFIX = "com.zalnevio.laguchandranandni.";
	/**
	 * The content is never checked, only its length: a finished download must be exactly 20000
	 * bytes.
	 */
	private static final byte[] BODY = new byte[20000];

	private HttpServer server;
	/**
	 * Counted down by the handler once the first 1000 bytes of a /slow response are flushed; the
	 * test waits on it before it sends CANCEL.
	 */
	private final CountDownLatch stalled = new CountDownLatch(1);
	/**
	 * Holds a /slow handler for at most 10 seconds; the test counts it down after cancelling, and
	 * tearDown does so again.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back from getAddress; backlog 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					String path = exchange.getRequestURI().getPath();
					// The type is chosen by suffix, so c.html gets text/html and b.mp3 gets
					// audio/mpeg; the refusal test relies on the html case.
					exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
					// A length of 0 makes the response chunked, so the body can be written in
					// pieces without a declared size.
					exchange.sendResponseHeaders(200, 0);
					OutputStream out = exchange.getResponseBody();
					// A slow path delivers 1000 bytes, then pauses until release or its 10-second
					// timeout, then sends all 20000 bytes.
					if (path.startsWith("/slow")) {
						out.write(BODY, 0, 1000);
						out.flush();
						stalled.countDown();
						release.await(10, TimeUnit.SECONDS);
					}
					out.write(BODY);
					out.close();
				} catch (Exception e) {
					exchange.close();
				}
			}
		});
		server.start();
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// The latch is released first so that a handler still waiting on a /slow request can
		// return before stop(0) closes the server at once.
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Starts the service with the track URI as FROM_URI, then settles the host so the work has run
	 * before the test checks anything.
	 */
	private void send(String action, String uri) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		host.app.startService(intent);
		host.settle();
	}

	/**
	 * Scans from the end so the most recent broadcast with that action wins; returns null if none
	 * was sent.
	 */
	private Intent broadcast(String action) {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((PREFIX + action).equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	@Test
	public void theCacheMapIsLoadedOnStartAndSavedWhenTheServiceEnds() {
		host.start();
		AudioCacheService cache = host.cache();
		// The map file is named after the activity and must not exist before the first save.
		File saved = new File(host.app.getFilesDir(), "Audio265826_cache.dat");
		assertEquals("Audio265826_cache.dat", cache.loadedFileName);
		assertFalse(saved.exists());
		String uri = url("a.mp3");
		assertFalse(cache.contains(uri));

		cache.setDownloaded(uri, true);
		// Calling onDestroy directly triggers the save, and settle lets it finish before the file
		// is checked.
		cache.onDestroy();
		host.settle();
		assertTrue(saved.exists());

		// A new host means a new service instance, so isDownloaded being true proves the map was
		// read back from the file.
		host = new AppHost();
		host.start();
		assertTrue(host.cache() != cache);
		assertTrue(host.cache().isDownloaded(uri));

		// A load asked for while a save runs starts only when the save has finished.
		host.cache().onStartCommand(command("SAVE_CACHE", "Other_cache.dat"), 0, 1);
		// Both commands are handed to the service directly, with start ids 1 and 2.
		host.cache().onStartCommand(command("LOAD_CACHE", "Other_cache.dat"), 0, 2);
		Intent save = shadowOf(host.app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		// Only the saver has been started: the load is held back while the save is outstanding.
		assertNull(shadowOf(host.app).getNextStartedService());
		// Delivering the saver intent finishes the save; the queued load then reads
		// Other_cache.dat, which holds the entry for uri.
		host.deliver(save);
		host.settle();
		assertEquals("Other_cache.dat", host.cache().loadedFileName);
		assertTrue(host.cache().isDownloaded(uri));
	}

	/**
	 * Unlike send, the intent carries FILENAME and is returned unsent, so the test decides when it
	 * reaches the service and with which start id.
	 */
	private Intent command(String action, String filename) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FILENAME", filename);
		return intent;
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheFolder() {
		host.start();
		String uri = url("b.mp3");
		send("DOWNLOAD", uri);

		// The path comes from the service; the file's length must be the 20000 bytes served and
		// its parent must be the cache folder.
		File file = new File(host.cache().getFilePath(uri));
		assertEquals(BODY.length, file.length());
		assertEquals(file.getParent(), host.cache().getCacheFolder());
		assertTrue(host.cache().isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache().getStatus(uri));
		// The DOWNLOADED broadcast carries both the source URI and the saved path.
		Intent done = broadcast("AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, done.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(file.getPath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
	}

	@Test
	public void anHtmlPageIsRefusedAndACancelledDownloadLeavesNoFile() throws Exception {
		host.start();
		String page = url("c.html");
		// An html response counts as an error: the state is ERROR, an ERROR broadcast is sent, and
		// neither a file nor a map entry remains.
		send("DOWNLOAD", page);
		assertEquals(CacheItem.CacheState.ERROR, host.cache().getStatus(page));
		assertNotNull(broadcast("AudioCache.broadcast.ERROR"));
		assertFalse(new File(host.cache().getFilePath(page)).exists());
		assertFalse(host.cache().isDownloaded(page));

		final String slow = url("slow.mp3");
		// The accepted request starts the downloader as a service; that intent is delivered on a
		// separate thread because delivery blocks while the server stalls.
		assertTrue(host.cache().download(slow, false, false));
		final Intent work = shadowOf(host.app).getNextStartedService();
		final FileDownloader downloader = host.service(FileDownloader.class);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				host.deliver(work);
			}
		});
		thread.start();
		// Waits until the first 1000 bytes have gone out so that the cancel lands mid-transfer,
		// failing if this takes over 10 seconds.
		assertTrue(stalled.await(10, TimeUnit.SECONDS));
		Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
		cancel.putExtra(PREFIX + "extra.FROM_URI", slow);
		// CANCEL goes straight to the same downloader instance with start id 2 while its first
		// command is still running on the other thread.
		downloader.onStartCommand(cancel, 0, 2);
		// Only now does the server send the rest, which lets the blocked delivery return.
		release.countDown();
		thread.join(10000);
		host.settle();

		// After the cancel, the state is CANCELLED, a STATUS_CHANGE broadcast names it, and
		// neither the final nor the temporary file exists.
		assertEquals(CacheItem.CacheState.CANCELLED, host.cache().getStatus(slow));
		assertEquals("CANCELLED", broadcast("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
		assertFalse(new File(host.cache().getFilePath(slow)).exists());
		assertFalse(new File(host.cache().getTempPath(slow)).exists());
		assertFalse(host.cache().isDownloaded(slow));
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		host.start();
		String uri = url("d.mp3");
		send("DOWNLOAD", uri);
		File file = new File(host.cache().getFilePath(uri));
		assertTrue(file.exists());

		// DELETE removes the file, clears the entry and broadcasts DELETED with the track's URI.
		send("DELETE", uri);
		assertFalse(file.exists());
		assertFalse(host.cache().isDownloaded(uri));
		assertEquals(uri, broadcast("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
	}

	@Test
	public void theSyncOnConnectClearsAnEntryWhoseFileHasGone() throws Exception {
		Audio265826 activity = host.start();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		String uri = ((TrackListAdapter) list.getAdapter()).playlist.getItem(0).uri;
		AudioCacheService cache = host.cache();
		File file = new File(cache.getFilePath(uri));
		// An empty file is enough to keep the entry across the first restart.
		new File(cache.getCacheFolder()).mkdirs();
		assertTrue(file.createNewFile());
		cache.setDownloaded(uri, true);

		// The same service instance lives through the restart, so the cache reference taken above
		// stays valid.
		restart();
		assertTrue(cache.isDownloaded(uri));

		// Once the file is gone, the next restart clears the entry.
		assertTrue(file.delete());
		restart();
		assertFalse(cache.isDownloaded(uri));
	}

	/**
	 * Pauses and stops the activity, then restarts and resumes it, settling after each half so the
	 * work each half sets off has run.
	 */
	private void restart() {
		host.controller.pause().stop();
		host.settle();
		host.controller.restart().resume();
		host.settle();
	}
}

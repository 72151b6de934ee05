/*
 * Sets a track as the default ringtone, notification or alarm sound from its context menu, picked
 * through TrackInfoTest.choose. Before starting, each test sets the write-settings app op and,
 * where wanted, the storage permission through Robolectric shadows. Success is read back from the
 * last SetRingtoneService broadcast, RingtoneManager's default URI for the type, and the media
 * store row's file folder and size. The second test walks the permission flow: confirm dialog,
 * settings screen, its result, the storage request and its grant.
 */
package com.zalnevio.laguchandranandni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Setting a track as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	@Test
	public void bundledTrackBecomesEachDefaultSound() throws Exception {
		AppHost host = new AppHost();
		// Both rights are granted up front, so each choice goes straight to the service.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(host, AppOpsManager.MODE_ALLOWED);
		Audio265826 activity = host.start();
		String[] labels = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// Row 1 is the second bundled track; each pass sets one type and checks its public folder.
		for (int i = 0; i < 3; i++) {
			TrackInfoTest.choose(activity, 1, labels[i]);
			host.settle();
			assertSoundSet(host, types[i], dirs[i]);
		}
	}

	@Test
	public void asksForSettingsAndStorageThenSetsTheSound() throws Exception {
		AppHost host = new AppHost();
		writeSettings(host, AppOpsManager.MODE_ERRORED);
		Audio265826 activity = host.start();
		TrackInfoTest.choose(activity, 1, "Set as alarm sound");
		// Without write-settings access, a confirm dialog appears first, and its positive button
		// opens the settings screen for a result.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());

		// Access is granted before the result comes back, so the activity moves on to request
		// storage.
		writeSettings(host, AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(screen.intent, 0, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		host.settle();
		// No SetRingtoneService exists until storage is granted.
		assertNull(host.services.get(SetRingtoneService.class));

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Calling the result handler directly with a grant lets the sound be set.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertSoundSet(host, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		// A saved playlist whose row 0 is a stream URL.
		TrackInfoTest.saveLivePlaylist("http://127.0.0.1:9/;stream.mp3");
		AppHost host = new AppHost();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio265826 activity = host.start();
		TrackInfoTest.choose(activity, 0, "Set as ringtone");
		host.settle();
		// The refusal shows a toast and starts no service.
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(host.services.get(SetRingtoneService.class));
	}

	/** Lets the app modify system settings (MODE_ALLOWED) or not (MODE_ERRORED): Settings.System.canWrite. */
	private static void writeSettings(AppHost host, int mode) {
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	/** The second bundled track was copied into the type's public folder and is the type's default. */
	private static void assertSoundSet(AppHost host, int type, String dir) throws Exception {
		// Keeps the last SetRingtoneService broadcast, which must be RINGTONE_SET; if none was
		// sent, done stays null and the test fails.
		Intent done = null;
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			if (sent.getAction().startsWith("com.zalnevio.laguchandranandni.SetRingtoneService.")) {
				done = sent;
			}
		}
		assertEquals("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_SET", done.getAction());
		assertEquals(type, done.getIntExtra("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_TYPE", -1));
		// The type's default URI must equal the URI the service broadcast, and its DATA column
		// gives the copied file.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		assertEquals(done.getStringExtra("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_URI"), String.valueOf(uri));
		Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		row.close();
		assertEquals(dir, file.getParentFile().getName());
		// The copy must have the same length as the bundled asset.
		AssetFileDescriptor track = host.app.getAssets().openFd("Audio265826/playlist_748354_417767_265826/track_02.wav");
		assertEquals(track.getLength(), file.length());
		track.close();
	}
}

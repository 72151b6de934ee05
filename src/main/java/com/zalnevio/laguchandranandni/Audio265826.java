/*
 * Drives an audio playlist screen. It builds or loads a list of tracks, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous requests to a bound AudioService,
 * whose state, position and text broadcasts come back through AudioServiceReceiver to update the
 * title, seek bar, time readouts and play/pause buttons. onStart binds the playback and cache
 * services and registers three receivers, and onStop undoes all of it, so service references and
 * cached views can be null outside that window. The playlist comes either synchronously from four
 * parallel resource arrays or asynchronously from the playlist manager, whose LOADED and EXPANDED
 * broadcasts swap in the new list and hand it to the service. Shuffle and repeat modes live in
 * shared preferences and are pushed into both the local playlist and the service's copy, while
 * context-menu actions set tracks as sounds after permission checks, share them, manage downloads
 * or open a track info dialog filled by a background lookup.
 */
package com.zalnevio.laguchandranandni;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This is the main activity for the Audio template. It displays a list of
 * audio files using a RecyclerView. This activity starts an Intent for the
 * AudioService to play the selected file in the list. The AudioService
 * broadcasts state changes back to this activity.
 */
public class Audio265826 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * -1 means not yet set; onCreate fills it from AppDefaults, and both share actions pass it
	 * along when they have no track text of their own.
	 */
	int defaultAccent = -1; // Used in AppDefaults.getDefaultTitle()

	private AudioService audioService;
	/**
	 * serviceStarting is set as soon as bindService is called, and serviceBound only when the
	 * connection arrives. onStart skips binding while either is set, and onStop unbinds when
	 * either is true, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Receives broadcast events from the AudioService, and updates the user interface from
	 * this activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are only handled while the service plays this activity's playlist.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.zalnevio.laguchandranandni.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.STATE");
				intent.getIntExtra("com.zalnevio.laguchandranandni.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant, so the service has to send a valid name with every state broadcast.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the new title and the pause button right away and zeroes the
					// seek bar and readout, before any duration for the new track is read.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							// Reset the seekbar
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing rebinds the seek bar, which reads the loaded track's duration as the
					// bar maximum and restarts the one-second progress ticker.
					case Playing:
						bindSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Start blinking the text to indicate we are paused.
						updatePlayButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it currently reads the no-track
						// string, so that placeholder survives a stop while a real track title
						// does not.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every STATE_CHANGED broadcast for this list, whatever the state, ends by
				// redrawing all rows of the list.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.zalnevio.laguchandranandni.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is on the same scale as the seek bar maximum, which bindSeekBar
					// sets from getDuration; a missing extra counts as 0.
					int pos = intent.getIntExtra("com.zalnevio.laguchandranandni.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.zalnevio.laguchandranandni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.NOW_PLAYING_TEXT");
				// A missing or empty text is replaced by the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While the player is stopped, the now-playing text is cleared.
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							// If the title already reads the no-track string, the incoming text is
							// not cleared and replaces the placeholder even while stopped.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.zalnevio.laguchandranandni.broadcast.TRACK_CHANGED".equals(action)) {
				// Not handled.
			} else if ("com.zalnevio.laguchandranandni.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Blinks the elapsed time while playback is paused.
	private PlaybackBlinker blinker = new PlaybackBlinker(new Runnable() {
		@Override
		public void run() {
			// Each run shows or hides the elapsed time according to blinkVisible and then flips
			// it, so consecutive runs alternate; stopBlinking forces the view back to visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick after startBlinking hides the time readout.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * metadata callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Updates the track progress bar and the time elapsed readout every second while playing.
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// onStop sets seekBar to null, so a tick arriving after that does nothing and is
				// not reposted, which ends the loop.
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means none is known; the bar then gets -1, which a SeekBar
					// clamps to 0, and the readout shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Keep running as long as the player is still playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and shown again on
	 * recreate, and it is compared with the no-track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;

	private AudioServiceReceiver audioReceiver;

	/**
	 * Set when cacheConnection connects and cleared in onStop; while it is null, CacheSyncTask
	 * does nothing and the download and delete menu actions send intents to AudioCacheService
	 * instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * A receiver for broadcasts sent from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.zalnevio.laguchandranandni.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing.
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded list replaces the shown
	 * playlist while keeping the user's current shuffle and repeat modes, a missing saved list
	 * triggers an expansion, and an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean updatePlayer = true;
				// updatePlayer stays true only when the service is bound and either has no
				// playlist or one matching the old list, so a service busy with another list is
				// not handed this one; it is computed before playlist is replaced.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updatePlayer = false;
				}
				// The modes are read from preferences before the swap, so the loaded list's own
				// stored modes are overridden by the user's current choice.
				Playlist.RepeatMode curRepeatMode = getRepeatMode();
				Playlist.ShuffleMode curShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio265826_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = curRepeatMode;
					playlist.shuffleMode = curShuffleMode;
					syncAudioService(playlist);
					refreshList();
					updateModeIcons();
					// Only the LOADED branch saves here, which writes the mode overrides back to
					// the file; the EXPANDED branch relies on the SAVE_AFTER_EXPANDING flag sent
					// by expandPlaylist.
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// bindSeekBar and the blink restart bring the controls in line with a service
					// that was already playing or paused on this list.
					bindSeekBar();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded. Expand the list now.
				expandPlaylist();
			} else if ("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updatePlayer = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updatePlayer = false;
				}
				Playlist.RepeatMode curRepeatMode = getRepeatMode();
				Playlist.ShuffleMode curShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio265826_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = curRepeatMode;
					playlist.shuffleMode = curShuffleMode;
					syncAudioService(playlist);
					refreshList();
					updateModeIcons();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The progress indicator is hidden even when the manager returned no playlist.
				hideRefreshIcon();
			} else if ("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Do nothing.
			} else if ("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					// Only ERROR_EXPANDING gets a reaction; other statuses are ignored, and an
					// unknown status name makes valueOf throw.
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields
		 * directly from the background thread.
		 */
		Audio265826 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Returns whether any cache entry was changed, which onPostExecute uses to decide
			// whether to redraw the list.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Read-only media counts as mounted; when storage is not mounted at all, every
				// entry marked downloaded is reset below because its file cannot be checked.
				String storageStatus = Environment.getExternalStorageState();
				boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(storageStatus)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageStatus);

				boolean isUsageAllowed = CacheAllowance.isAllowed();

				if (activity.audioService != null) {
					// isPlaying here means the service holds this list, not that audio is running;
					// when it does not, AudioItem.empty() is compared instead of the service's
					// current item.
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem;
					if (isPlaying) {
						nowPlayingItem = activity.audioService.getCurrentItem();
					} else {
						nowPlayingItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					// isCancelled is checked on every iteration, so the cancel in onStop stops the
					// loop between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem selectedItem = activity.playlist.getItem(i);
						if (selectedItem != null) {
							String uri = selectedItem.uri;
							boolean isSameTrack;
							if (nowPlayingItem != null && selectedItem.uri != null && nowPlayingItem.uri != null) {
								// Tracks are compared by AudioItem.keyOf of their URIs, ignoring
								// case; a null URI on either side counts as a different track.
								isSameTrack = AudioItem.keyOf(selectedItem.uri).equalsIgnoreCase(AudioItem.keyOf(nowPlayingItem.uri));
							} else {
								isSameTrack = false;
							}
							if (activity.cacheService.contains(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// If the cache says we have a download, make sure the file exists.
								if (item.downloaded && !(isExternalStorageMounted && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState curStatus = item.status;
								// A queued entry is started only when CacheAllowance permits it
								// and the item is cacheable and not live, using the same false,
								// false flags as the Download menu action.
								if (isUsageAllowed && curStatus == CacheItem.CacheState.QUEUED) {
									if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
										activity.cacheService.download(selectedItem.uri, false, false);
									}
								} else if ((curStatus == CacheItem.CacheState.PLAYING || curStatus == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isSameTrack)) {
									// A row marked playing or streaming whose track is not the
									// service's current one from this list is set back to STOPPED,
									// so stale indicators disappear.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isPlaying && isSameTrack) {
								// Make sure the state of the now-playing track is reflected in the cache.
								if (activity.audioService.isPlaying()) {
									// Streaming or local playback picks the state; a service that
									// is neither playing nor paused leaves the entry as it is.
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only missing downloaded files are corrected;
					// play states are left untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem selectedItem = activity.playlist.getItem(i);
						if (selectedItem != null) {
							String uri = selectedItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(isExternalStorageMounted && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as
			// drawn.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * A new task is started each time the cache service connects, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The list shown and the list handed to AudioService. It is built in onCreate, replaced by
	 * manager broadcasts, or replaced by the service's own matching instance when the service
	 * connects.
	 */
	private Playlist playlist;

	private CacheStatus cacheStatus;

	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is reset to 0 for each new lookup and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The item whose track info is being retrieved.
	AudioItem pendingTrackItem;
	/**
	 * True while the info dialog should be visible; its OK button and cancel clear it. It is saved
	 * across recreation, and when set, onCreate passes a maximum age of 0 instead of one day to
	 * the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The running lookup for the info dialog. It is cancelled in onDestroy or when the wait dialog
	 * is cancelled, and cleared when a result arrives.
	 */
	MetadataTask metadataTask;
	// Stream metadata is only requested for URIs other than this one.
	volatile String lastBadHtml;

	/**
	 * Request code and track index of a set-as-sound action that waits for a permission; -1 in
	 * both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private boolean playlistExpandable; // If true, this activity has a list that can be expanded.
	private boolean needsInitialLoad; // True if the activity was created without saved state.
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only after onCreateOptionsMenu found the refresh item while refreshPending was set;
	 * showRefreshIcon and hideRefreshIcon work through it.
	 */
	private MenuItem refreshItem;
	private boolean progressPending; // Show the refresh progress once the menu item exists.
	private boolean refreshPending; // If true, the menu needs to show the Refresh action.

	/**
	 * Each of these flags hides the matching context-menu entry and also makes its handler in
	 * onContextItemSelected do nothing.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls only the toolbar share action in onCreateOptionsMenu, which is removed when this is
	 * false.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Sets up the music controls and the track list, and begins loading the
	 * playlist, either from a saved JSON file or directly from the resource arrays.
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio265826_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout rather than the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// playButton and pauseButton are cached fields that updatePlayButtons reuses; prev, next
		// and the two indicators are looked up again wherever they are needed.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// The list's own size does not depend on its content, so RecyclerView can skip relayout of
		// itself when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultAccent == -1) {
			defaultAccent = AppDefaults.getDefaultAccent(this);
		}
		boolean gettingTrackInfo;
		// A recreated activity restores the info dialog state, the title text, the pending toolbar
		// progress flags and whether the list is expandable, using the keys onSaveInstanceState
		// writes.
		if (savedInstanceState != null) {
			// In case the user left the activity during a metadata request:
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still in progress or an open info dialog counts as getting track info,
			// which decides the playlist age limit below.
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		// Only a fresh start sets needsInitialLoad, which lets refreshList or the service
		// connection start track 0 once.
		needsInitialLoad = savedInstanceState == null;

		// When the manager is idle, a saved JSON playlist makes the list expandable and is
		// reloaded asynchronously; without one, the list is built right here.
		if (!Audio265826_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				// refreshPending makes onCreateOptionsMenu keep the Refresh action.
				refreshPending = true;
				// A saved playlist younger than one day is reused, unless track info is pending.
				long maxAgeMilliseconds = 0;
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
				startPlaylistLoad(maxAgeMilliseconds);
			} else {
				// Synchronously create the playlist from the resource arrays.
				Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
				listBuilder.folder = "Audio265826/playlist_748354_417767_265826";
				listBuilder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;
				Resources res = getResources();
				String[] audioFileNames = res.getStringArray(R.array.Audio265826_track_files);
				String[] audioTitles = res.getStringArray(R.array.Audio265826_track_titles);
				String[] audioDescriptions = res.getStringArray(R.array.Audio265826_track_descriptions);
				String[] audioTypeNames = res.getStringArray(R.array.Audio265826_track_types);
				listBuilder.items = null;
				listBuilder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;
				boolean cancelled = false;
				// The four arrays are parallel, with entry i of each describing track i; a missing
				// array or a length mismatch leaves items null, although the state still becomes
				// COMPLETE.
				if ((audioFileNames != null) && (audioTitles != null)
						&& (audioDescriptions != null) && (audioTypeNames != null)
						&& (audioFileNames.length == audioTitles.length)
						&& (audioFileNames.length == audioDescriptions.length)
						&& (audioFileNames.length == audioTypeNames.length)) {
					listBuilder.items = new ArrayList<>(audioFileNames.length);
					for (int i = 0, length = audioFileNames.length; i < length; ++i) {
						if (listBuilder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
							cancelled = true;
							break;
						}
						String fromURI = audioFileNames[i];
						// valueOf throws if a name in the types array is not an AudioItemType
						// constant, which aborts onCreate.
						AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(audioTypeNames[i]);
						AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
						itemBuilder.uri = fromURI;
						itemBuilder.title = audioTitles[i];
						itemBuilder.description = audioDescriptions[i];
						itemBuilder.type = type;
						AudioItem item = itemBuilder.build();
						listBuilder.items.add(item);
					}
				}
				// createdAt is set only for a completed build; a cancelled one keeps its STARTED
				// state.
				if (!cancelled) {
					listBuilder.createdAt = System.currentTimeMillis();
					listBuilder.state = Playlist.PlaylistBuilder.BuilderState.COMPLETE;
				}
				listBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from preferences, so the user's last shuffle and repeat choice
				// applies to a freshly built list.
				listBuilder.shuffleMode = getShuffleMode();
				listBuilder.repeatMode = getRepeatMode();
				listBuilder.className = this.getClass().getName();
				playlist = listBuilder.build();
				// The service is not yet bound during onCreate, so refreshList does not play
				// anything here; the initial play of track 0 waits for playbackConnection.
				refreshList();
			}
		} else {
			// A playlist is being loaded in the background; its broadcast will update the list.
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is read from disk; a recreated activity
				// keeps its saved value.
				refreshPending = playlistExpandable = Playlist.hasSavedPlaylist(this);
			}
			// If the manager is expanding, the toolbar progress is requested, and it appears once
			// the menu exists.
			if (Audio265826_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up and display the ad below the recyclerView.
		AdHelper.attachBanner(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// -1 makes applyTheme use the toolbar theme's primary color; onToolbarSwatchReady applies
		// the swatch's foreground color later.
		applyTheme(-1);
	}

	private int lastRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarColor;
	/**
	 * Starting value until applyTheme replaces it; inactiveColor is only derived from activeColor
	 * inside applyTheme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Applies the active color (or the toolbar theme's primary color when -1 is passed)
	// and the derived inactive color to the music controls.
	private void applyTheme(int colorOverride) {
		// An override of -1 is treated as no override and selects the toolbar theme's primary
		// color.
		if (colorOverride == -1) {
			int toolbarTheme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute, activeColor keeps its previous value.
			if (toolbarTheme != 0) {
				activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.themeWrapper(this, toolbarTheme));
			}
		} else {
			activeColor = colorOverride;
		}
		// inactiveColor starts equal to activeColor and is blended against the toolbar theme when
		// that theme exists. It tints only the shuffle and repeat indicators; every other control
		// gets activeColor.
		inactiveColor = activeColor;
		int attr = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeAttributes.blendWith(ThemeAttributes.themeWrapper(this, attr), activeColor);
		}

		ImageView playImg = findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevImg = findViewById(R.id.prev);
		if (prevImg != null) {
			prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImg = findViewById(R.id.next);
		if (nextImg != null) {
			nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indShuffle = findViewById(R.id.indicator_shuffle);
		if (indShuffle != null) {
			indShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indRepeat = findViewById(R.id.indicator_repeat);
		if (indRepeat != null) {
			indRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	// Asks SetRingtoneService to set the selected track as a ringtone, notification or alarm sound.
	private void setAsSound(int fileIndex, int ringtoneType) {
		// Requires the MEDIA_MOUNTED state exactly, so read-only storage is refused here, unlike
		// in CacheSyncTask.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem;
				// An out-of-range index gives a null item and the could-not-get-item toast rather
				// than an exception.
				if (playlist.isValidIndex(fileIndex)) {
					selectedItem = playlist.getItem(fileIndex);
				} else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLive()) {
						// It is not possible to save a live stream as a ringtone.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// A device with no phone hardware has no ringtones.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the RingtoneManager type travel as
						// extras; the service's RINGTONE_SET and ERROR broadcasts arrive at
						// SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.zalnevio.laguchandranandni.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.zalnevio.laguchandranandni.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// A negative position is ignored; any other goes to playTrack, which looks it up in the
		// adapter's playlist.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View item) {
		if (item != null) {
			int itemId = item.getId();
			if (itemId == R.id.play) {
				// Play hands this list to the service and starts the play action at the list's
				// current index, or 0 without a list; without a bound service the tap does
				// nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.currentIndex() : 0;
					playIntent.putExtra("com.zalnevio.laguchandranandni.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.zalnevio.laguchandranandni.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (itemId == R.id.prev) {
				// isPlaylistPlaying decides between commanding the service and moving the local
				// selection, so prev and next do not start playback of a list the service does not
				// hold.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Only the selection in the list moves.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Only the selection in the list moves.
					playlist.advance(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.indicator_shuffle) {
				// Toggle the shuffle indicator.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				// Toggle through the three repeat modes.
				Playlist.RepeatMode mode = getRepeatMode();
				// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// each new mode.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	// True if the audio service is playing this activity's playlist.
	private boolean isPlaylistPlaying() {
		// Only list identity is checked: a paused or stopped service holding a matching list also
		// counts.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private static String getEventName() {
		// Lower-cases the type name, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system screen that grants the permission to modify system settings.
		if (requestCode == 50) {
			// After the settings screen, a granted permission resumes the stored request through
			// applyWithPermission, which still checks the storage permission; a refusal drops the
			// request.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					applyWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Note: If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
			// applyWithPermission, and pendingTrackIndex names the track.
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including denial and unknown codes.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a lookup still in progress is saved, so onCreate finds null when none was pending.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return; a list built from the arrays stays as
		// it is.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio265826_PlaylistManager.getStatus(this);
			// On return, an expanded list is expanded again and a saved one is reloaded if older
			// than one day.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved list unless it is less than 24 hours old.
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	// Asks the playlist manager to expand the playlist from the resource arrays and save it afterwards.
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio265826_PlaylistManager.class);
		// A builder carrying only the folder, source, modes and class name is registered as the
		// manager's current playlist before the request, and the EXPANDED broadcast later reads
		// the result back through getCurrentPlaylist.
		Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
		listBuilder.folder = "Audio265826/playlist_748354_417767_265826";
		listBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		listBuilder.shuffleMode = getShuffleMode();
		listBuilder.repeatMode = getRepeatMode();
		listBuilder.className = this.getClass().getName();
		Audio265826_PlaylistManager.setCurrentPlaylist(listBuilder.build());
		// The resource ids of the four parallel arrays are passed, not their contents; they are
		// the same arrays onCreate reads directly.
		playlistIntent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio265826_track_files);
		playlistIntent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio265826_track_titles);
		playlistIntent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio265826_track_descriptions);
		playlistIntent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio265826_track_types);
		playlistIntent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME",
				"Audio265826_playlist.json");
		playlistIntent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// The toolbar progress stays until the EXPANDED broadcast, an ERROR_EXPANDING status or
		// onStop hides it.
		showRefreshIcon();
	}

	// The repeat mode is kept in the shared preferences.
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences decide, with OFF as the default name. Enum.valueOf never yields null, so the
		// playlist and service fallbacks run only if no preferences object is returned, and a
		// stored name that is not a constant makes valueOf throw.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.zalnevio.laguchandranandni.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// The shuffle mode is kept in the shared preferences.
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode: the PLAYLIST_MODE preference decides, with SEQUENTIAL as
		// its default.
		Playlist.ShuffleMode playOrder = null;
		SharedPreferences prefs = getSharedPreferences("com.zalnevio.laguchandranandni.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			playOrder = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			} else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved as listIndex, or 0 when none is fully visible,
			// and refreshList scrolls back to it. The player state and current track are stored
			// alongside, and commit writes synchronously.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences pos = getPreferences(Context.MODE_PRIVATE);
			if (pos != null) {
				SharedPreferences.Editor editor = pos.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.SAVE", null,
				this, Audio265826_PlaylistManager.class);
		intent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME", "Audio265826_playlist.json");
		// The list to save is handed over through setCurrentPlaylist rather than in the intent;
		// only the file name travels as an extra.
		Audio265826_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceStarting) {
			// The START action with BIND_AUTO_CREATE creates the service if needed;
			// playbackConnection then stores it and reconciles the playlists.
			serviceStarting = true;
			Intent intent = new Intent("com.zalnevio.laguchandranandni.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zalnevio.laguchandranandni.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Bound from here on, so onStop unbinds even before the connection arrives.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Bind a broadcast receiver for AudioService
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnevio.laguchandranandni.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnevio.laguchandranandni.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnevio.laguchandranandni.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnevio.laguchandranandni.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnevio.laguchandranandni.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Bind a broadcast receiver for SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalnevio.laguchandranandni.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Bind a broadcast receiver for the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Called here again because onStop clears seekBar; it also restarts the ticker when the
		// service is already playing this list.
		bindSeekBar();
	}

	/**
	 * When the onStop() method is called, this activity is no longer visible,
	 * and it lets go of registered resources.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved unless the manager is already saving; a list built from the arrays is
		// not expandable and is not saved.
		if (playlistExpandable && !Audio265826_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// The sync task reads cacheService, which is cleared below, so the task is cancelled
			// first.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service, also when its connection has not arrived yet.
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unregister from broadcast events
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references to views
		trackTitleView = null;
		// setTrackTitle, setCurrentTimeText and bindSeekBar look these views up again after a
		// restart.
		seekBar = null;

		// This also resets progressPending, so the spinner does not come back on return unless a
		// new expansion starts.
		hideRefreshIcon();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lookup is cancelled here and not in onStop, so it keeps running while the activity
		// is only hidden.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and current track are persisted each time the activity leaves the
		// foreground.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background unchanged; a foreground of -1 makes
		// applyTheme fall back to the theme's primary color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(foregroundColor);
	}

	// Hands the new playlist to the audio service, keeping the current track of the
	// service's playlist selected when both playlists match.
	private void syncAudioService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.clearCache();
				Playlist current = playlist;
				boolean copiedState;
				// copiedState is true when the activity's list is the service's list itself or
				// equal to it in every compared field; then no index search is done and only the
				// player state is copied.
				if (current == oldPlaylist) {
					copiedState = true;
				} else if (current instanceof Playlist) {
					copiedState = ObjectUtils.equal(oldPlaylist.createdAt, current.createdAt) &&
							ObjectUtils.equal(oldPlaylist.className, current.className) &&
							ObjectUtils.equal(oldPlaylist.source, current.source) &&
							ObjectUtils.equal(oldPlaylist.folder, current.folder) &&
							ObjectUtils.equal(oldPlaylist.shuffleMode, current.shuffleMode) &&
							ObjectUtils.equal(oldPlaylist.state, current.state) &&
							ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode) &&
							ObjectUtils.equal(oldPlaylist.selectedIndex, current.selectedIndex) &&
							ObjectUtils.equal(oldPlaylist.items, current.items) &&
							ObjectUtils.equal(oldPlaylist.shuffleOrder, current.shuffleOrder);
				} else {
					copiedState = false;
				}
				if (!copiedState) {
					// A service playlist that does not match the new one is left alone, and the
					// method returns without handing the new list over.
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.currentIndex();
					// The old index is trusted only if its item is the track the service is on;
					// otherwise the service's current item is searched for in the new list.
					if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						index = -1;
						if (selectedItem != null) {
							// Find the playing item in the new playlist, first by equality, then by URI.
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++) {
									if (selectedItem.equals(newPlaylist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = selectedItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// Example: the service plays item B at index 3 of the old list, and after a
					// refresh B sits at index 5, so the search finds 5 and the new list selects
					// it; if no search finds B, index stays -1.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list, and savePosition later
				// stores it as playerState.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Asks the playlist manager to load the saved playlist, unless it is older than expiredMillis.
	private void startPlaylistLoad(long expiredMillis) {
		Intent intent = new Intent("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.LOAD", null,
				this, Audio265826_PlaylistManager.class);
		intent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME", "Audio265826_playlist.json");
		// The age limit travels as MAX_AGE_MILLISECS; onCreate passes one day, or 0 when track
		// info is pending, and onRestart passes one day.
		intent.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillis);
		startService(intent);
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder is cast to ServiceBinder and the service read from it; any other binder
			// type would fail with ClassCastException.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
			serviceBound = true;
			// The seek bar and the blink state are set up first, matching a service that is
			// already playing or paused.
			bindSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's playlist when it is the same list.
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's instance makes the activity and the service share
						// one object, so selection and mode changes reach both.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setResumeOnLoad(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet; give it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumeOnLoad(false);
				}
				// On a fresh create this starts track 0 once and clears the flag, so refreshList
				// does not start it again.
				if (needsInitialLoad) {
					playTrack(0);
					needsInitialLoad = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder localBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) localBinder).service.get();
			cacheBound = true;

			// Switch the cache service to this activity's cache file.
			// The cache service serves one cache file at a time; when another activity's file is
			// loaded it is unloaded first and this file is marked as pending.
			if ("Audio265826_cache.dat".length() > 0) {
				if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
					if (!"Audio265826_cache.dat".equals(cacheService.loadedFileName)) {
						cacheService.pendingLoadFileName = "Audio265826_cache.dat";
						cacheService.unloadCache(cacheService.loadedFileName);
					} else {
						cacheService.pendingLoadFileName = "";
					}
				} else {
					cacheService.loadCache("Audio265826_cache.dat");
				}
			}
			// A new sync task runs on each connection, so cache states are checked again after
			// every bind.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio265826.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatus = null;
		}

	};

	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid mode changes replace the shown message instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String getTypeLabel(int ringtoneType) {
		String label;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types have labels; any other type throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created on the first call with this activity and the playlist; later
			// calls only give it the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls to the row saved by savePosition, or 0 when none is stored.
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// On first start, play the first track unless the service is already busy with this list.
			if (needsInitialLoad && playlist != null && audioService != null) {
				boolean matchesCurrentService = playlist.matches(audioService.getPlaylist());
				// A stopped service, or one paused on a different list, gets track 0; a service
				// playing anything, or paused on this list, is left alone. The flag is cleared
				// either way, so this runs at most once.
				if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrentService)) {
					playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * Shows the refresh progress on the toolbar, or remembers to do so once the menu item exists.
	 */
	private void showRefreshIcon() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Hides the refresh progress on the toolbar.
	 */
	private void hideRefreshIcon() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		progressPending = false;
	}

	// Connects the seek bar to the service while it plays this activity's playlist.
	private void bindSeekBar() {
		// The seek bar is looked up anew on every call, since onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrackLoaded()) {
					// The maximum is the track duration, so positions map directly onto the bar;
					// for example, a duration of 180000 and a position of 90000 put the thumb in
					// the middle.
					seekBar.setMax(audioService.getDuration());
					// The title is fetched from the service only when the title view is not
					// cached, which playTrack forces by clearing trackTitleView.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int timeTotal = audioService.getDuration();
					if (timeTotal != -1) {
						setTotalTimeText(TimeFormatter.format(timeTotal));
					} else {
						setTotalTimeText("0:00");
					}

					// The ticker reposts itself every second only while playing, so it stops on
					// its own when playback pauses or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call; only user drags seek, and only
				// while the service still holds this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int currentTime, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(currentTime);
							}
							setCurrentTimeText(TimeFormatter.format(currentTime));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				// While the service plays another list or none, the bar is disabled and keeps its
				// last progress.
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time readout is reset even when no seek bar exists.
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				// The running flag keeps repeated Paused broadcasts from posting a second tick.
				blinker.handler.postDelayed(blinker.tick, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Ends the blink and leaves the time visible, whatever phase it stopped in.
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.tick);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayButtons(boolean showEnabled) {
		// The pause button shows only when the caller reports playing and the service holds this
		// list; otherwise the play button shows, so exactly one of the two is visible.
		boolean isCurrentPlaylistPlaying = showEnabled && isPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			// SHUFFLE keeps the current drawable and only tints it with activeColor; other modes
			// set the shuffle drawable and use inactiveColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist current = playlist;
		if (current != null) {
			current.shuffleMode = mode;
			// Switching to SHUFFLE reshuffles the local list each time, while switching to
			// SEQUENTIAL leaves its shuffleOrder untouched.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				current.shuffle();
			}
		}

		// Set the mode in the audio service's playlist too.
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse this playlist's shuffle order when it fits the service's items.
				boolean copiedShuffleOrder;
				// Example: this list's shuffleOrder has 12 entries and the service list has 12
				// items, so the order is copied; with 10 service items the service list shuffles
				// on its own.
				if (current != null && current.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || current.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
					copiedShuffleOrder = true;
				} else {
					copiedShuffleOrder = false;
				}
				if (!copiedShuffleOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back, so it survives
		// restarts.
		SharedPreferences prefs = getSharedPreferences("com.zalnevio.laguchandranandni.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local selection moves even without a service. Playback starts only when the
			// adapter's playlist has an item at index and the service is bound.
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumeOnLoad(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The index travels as TRACK_INDEX; unlike the Play button, this intent carries no
			// PLAYER_TYPE extra.
			startIntent.putExtra("com.zalnevio.laguchandranandni.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing trackTitleView makes bindSeekBar fetch the new title from the service.
			trackTitleView = null;
			// If the connection has been lost, the same intent binds the service again, and the
			// seek bar is set up when it connects.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	TextView trackTitleView;
	TextView currentTimeView;
	TextView totalTimeView;

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text is restored after
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private boolean canWriteSettings() {
		// Starting with Android 6.0 the user has to grant the permission to modify system settings.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Save the request parameters for when the user returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult answers; Cancel or dismissal clears the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalnevio.laguchandranandni"));
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void applyWithPermission(int requestCode, int trackIndex) {
		// The parameters are stored first because the storage-permission answer comes back later
		// in onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Only WRITE_EXTERNAL_STORAGE is checked here; both callers check the write-settings
		// permission before calling.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a dialog explains first and OK requests the
			// permission; otherwise the system request appears directly, with the same code either
			// way.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE:
										// The result arrives in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio265826.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The request code picks the sound type; trackIndex is the track chosen in the context
			// menu.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean hasPhoneHardware() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE means there is
		// none.
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, and callers tell them apart by the which value,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isCachedFileAvailable(String uri) {
		// True only when the cache service is bound, the URI is non-empty and the file at the
		// service's path for it exists; the background sync task calls this.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio265826_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.matches(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareMenuEnabled the share action is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when Refresh is wanted, and a progress requested before the
		// menu existed is shown now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshIcon();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// The submenu items are checked from the stored modes each time the menu opens, so
				// they match changes made through the indicator buttons.
				int primaryMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(primaryMenuItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int primaryMenuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						primaryMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						primaryMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						primaryMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						primaryMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(primaryMenuItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.refresh) {
			// Refresh saves the scroll position and asks the manager to expand the list again,
			// which shows the toolbar progress.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
		} else if (itemId == R.id.share) {
			// Describe what is playing, or what is selected in the playlist.
			String shareSubject = "";
			// With a track loaded, the text comes from the service's title and the current item's
			// URI; otherwise from the list's selected item through buildNowPlayingText.
			if (audioService != null && audioService.hasTrackLoaded()) {
				String trackTitle = audioService.getTrackTitle();
				if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
					shareSubject = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (shareSubject.length() > 0) {
						shareSubject = shareSubject + " ";
					}
					shareSubject = shareSubject + currentItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				shareSubject = buildNowPlayingText(playlist.getCurrentItem());
			}
			// An empty subject falls back to the app's default title.
			String shareText = shareSubject.length() == 0
					? getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultAccent)) : shareSubject;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false for the shuffle entries, so after the mode is set the base class
			// also receives them.
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the local list and preferences all receive the mode, so getRepeatMode, the
		// icon and playback agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.zalnevio.laguchandranandni.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			// ONE_TRACK gets its own drawable; ALL_TRACKS uses the plain repeat drawable and
			// differs from OFF only by the active tint.
			switch (repeatMode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeAttributes.getThemeColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Builds "listening to" text: the title with artist, album and year in parentheses, then the URI.
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		// Example: title "Song", artist "A", year "1999", no album and URI "x.mp3" give "Song (A,
		// 1999) x.mp3" if hasUri reports one, before the listening_to format is applied. Without a
		// title only the URI is used, and a null item gives an empty string inside the format.
		if (item != null) {
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += item.artist;
						if (hasAlbum) {
							nowPlaying += ", " + item.album;
						}
						if (hasYear) {
							nowPlaying += ", " + item.year;
						}
					} else if (hasAlbum) {
						nowPlaying += item.album;
						if (hasYear) {
							nowPlaying += ", " + item.year;
						}
					} else if (hasYear) {
						nowPlaying += item.year;
					}
					nowPlaying += ")";
				}
				if (item.hasUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				nowPlaying = item.uri;
			} else {
				nowPlaying = "";
			}
		} else {
			nowPlaying = "";
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private boolean isUnseenHtml(String uri) {
		// True for any non-null URI other than lastBadHtml, which remembers only the most recent
		// stream that returned empty metadata.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Fills the track info fields for a stream from its metadata.
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The identity check with StreamMetadata.empty() treats the shared empty instance like
		// null, so the dialog then shows only the item's title.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			// A non-empty stream title is appended to the item title after two line separators,
			// which leaves a blank line between them.
			if (metadata.getTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + metadata.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(nl)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.totalListeners))
					.append(nl)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(nl)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(nl)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams supply no artist, album or year, so those are cleared, which hides their rows in
		// the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The dialog work is posted through handler, so it runs on the UI thread whichever thread
		// delivers the metadata; the task fields are cleared first.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Replace the wait dialog (3) with the track info dialog (2).
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A stream whose status page gave nothing is not asked again.
					if (metadata == StreamMetadata.empty() && isUnseenHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, as set up in
		// onTrackContextMenu; an id of -1 goes to the base class.
		int fileIndex = item.getItemId();
		if (fileIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneEnabled) {
					// With write-settings already allowed, the storage permission is checked next;
					// otherwise the user is first sent through the settings screen.
					if (canWriteSettings()) {
						applyWithPermission(1, fileIndex);
						break;
					}
					requestWriteSettingsPermission(1, fileIndex);
				}
				break;
			case 2: // Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(2, fileIndex);
						break;
					}
					requestWriteSettingsPermission(2, fileIndex);
				}
				break;
			case 3: // Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(3, fileIndex);
						break;
					}
					requestWriteSettingsPermission(3, fileIndex);
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(fileIndex);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, AppDefaults.getDefaultTitle(this, defaultAccent))
									: nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(fileIndex);
					if (selectedItem != null) {
						selectedItem.type.isLive();
						pendingTrackItem = selectedItem;
						// Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
						// pendingTrackItem.
						showDialog(3);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(fileIndex);
					// Only cacheable, non-live items download. A bound cache service is called
					// directly; otherwise a DOWNLOAD intent with AUTOPLAY set to true is sent.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true);
						} else {
							Intent i = new Intent("com.zalnevio.laguchandranandni.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", selectedItem.uri);
							i.putExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", true);
							startService(i);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(fileIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
							break;
						}
						Intent i = new Intent("com.zalnevio.laguchandranandni.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", selectedItem.uri);
						i.putExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", false);
						startService(i);
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(fileIndex);
					if (selectedItem != null) {
						String uri = selectedItem.uri;
						if (cacheService.cache != null && uri != null && uri.length() > 0) {
							CacheItem.CacheState state = cacheService.cache.getStatus(uri);
							// Only an entry in the DOWNLOADING state gets a CANCEL intent to
							// FileDownloader; queued entries are left as they are.
							if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
								Intent i = new Intent("com.zalnevio.laguchandranandni.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								i.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", uri);
								cacheService.startService(i);
							}
						}
					}
				}
				break;
			case 14: // Play
				playTrack(fileIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // Start
				playTrack(fileIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only on the row that is playing from this list; other rows
				// are ignored.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isItemPlaying(fileIndex)) {
					audioService.startIndex = 0;
					audioService.setResumeOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isItemPlaying(fileIndex)) {
					audioService.startIndex = 0;
					audioService.setResumeOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // Rewind
				if (audioService != null && playlist != null) {
					boolean rewound;
					// A track the service is playing from this list is also sought to 0; in each
					// branch that succeeds, the saved progress for the track id is reset when the
					// cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isItemPlaying(fileIndex)) {
						audioService.startIndex = 0;
						audioService.setResumeOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackId(fileIndex), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackId(fileIndex), 0);
						rewound = true;
					} else {
						rewound = false;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete the downloaded file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(fileIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							// Same pattern as the downloads: a direct call to the bound cache
							// service, otherwise a DELETE intent with the URI.
							cacheService.deleteFromCache(selectedItem.uri);
							break;
						}
						Intent i = new Intent("com.zalnevio.laguchandranandni.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", selectedItem.uri);
						startService(i);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		// Entries for track info, ringtone, notification, alarm and share are added, each with the
		// action as group id and the position as item id; the ringtone entry also needs phone
		// hardware.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: { // Track info
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset; closing the dialog clears showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: { // Waiting for track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running lookup, drops the pending item
				// and removes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, divider and text are shown only when its field is non-empty,
			// so a stream shows title, status and description, and a file shows the fields its
			// lookup returned.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position after layout.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup when it is prepared: live streams query stream metadata
			// unless their URI is lastBadHtml, asset tracks read the asset file, and other tracks
			// use a local lookup by URI.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLive()) {
					if (isUnseenHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(trackItem, metadata);
							}
						});
						metadataTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
					} else {
						// A stream known to return nothing goes straight to the info dialog with
						// empty metadata.
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					MetadataTask.Listener resultListener = new MetadataTask.Listener() {
						@Override
						public void onTrackInfoLoaded(final AudioItem info) {
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										if (info != null) {
											// A missing title or description falls back to the
											// playlist item's own; artist, album and year come
											// only from the lookup.
											trackInfoTitle = info.title != null && info.title.length() > 0
													? info.title : trackItem.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											trackInfoDescription = info.description != null ? info.description : trackItem.description;
										} else {
											trackInfoTitle = trackItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = trackItem.description;
										}
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(resultListener);
						metadataTask = assetTask;
						try {
							String uri = trackItem.uri;
							String folder = playlist.folder;
							// Assets are opened under the playlist folder: folder "F" and URI
							// "a.mp3" open "F/a.mp3", and a null or empty folder uses the URI as
							// the path.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										fillTrackInfo(trackItem, StreamMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						LocalMetadataTask localTask = new LocalMetadataTask(resultListener);
						metadataTask = localTask;
						localTask.execute(new String[]{trackItem.uri});
					}
				}
			} else if (handler != null) {
				// Nothing to look up; close the wait dialog.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
}

package com.zalnevio.laguchandranandni;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Bound and started service that plays the tracks of a playlist with MediaPlayer. It is driven by
 * the PLAY, PAUSE, STOP, PREV and NEXT actions and reports to the activity through broadcasts.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	// The track PLAY uses when the intent has no TRACK_INDEX.
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared = false;
	// The item held by the player; null when none is loaded.
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	// When false, the next PLAY restarts a paused track instead of resuming it.
	private boolean resumeOnLoad = true;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				// Without TRACK_INDEX, PLAY uses startIndex.
				int index = intent.getIntExtra("com.zalnevio.laguchandranandni.extra.TRACK_INDEX", startIndex);
				play(index);
				// This is reset after play has read it, so setResumeOnLoad(false) applies to one
				// PLAY only.
				resumeOnLoad = true;
			} else if (getPauseAction().equals(action)) {
				// PAUSE does nothing unless playing, so a track still preparing cannot be paused.
				if (state == PlaybackState.Playing && player != null) {
					player.pause();
					setState(PlaybackState.Paused);
				}
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getPrevAction().equals(action)) {
				if (playlist != null) {
					// The playlist moves even while stopped; playOrSelect decides whether to play.
					playlist.previous();
					playOrSelect(playlist.currentIndex());
				}
			} else if (getNextAction().equals(action)) {
				if (playlist != null) {
					playlist.advance(Playlist.PlaylistTrigger.MANUAL);
					playOrSelect(playlist.currentIndex());
				}
			}
		}
		// With START_NOT_STICKY the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player so it does not outlive the service.
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.zalnevio.laguchandranandni.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.zalnevio.laguchandranandni.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.zalnevio.laguchandranandni.audio.action.STOP";
	}

	public String getPrevAction() {
		return "com.zalnevio.laguchandranandni.audio.action.PREV";
	}

	public String getNextAction() {
		return "com.zalnevio.laguchandranandni.audio.action.NEXT";
	}

	// Resumes the paused track when it is the one asked for, otherwise loads the track.
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		// Resumes only when the paused player holds the same track; any other request reloads.
		if (resumeOnLoad && state == PlaybackState.Paused && player != null
				&& AudioItem.isSameTrack(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			load(index);
		}
	}

	// PREV and NEXT play the track, but while stopped they only move the selection; the state
	// broadcast lets the activity redraw its list.
	private void playOrSelect(int index) {
		if (state == PlaybackState.Stopped) {
			setState(state);
		} else {
			load(index);
		}
	}

	// Loads the track at index into a new player; it starts once prepared.
	private void load(int index) {
		final AudioItem item = playlist.getItem(index);
		// An index with no item leaves the player and the selection as they were.
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Callbacks from a player already replaced or released are ignored.
				if (mp == player) {
					prepared = true;
					mp.start();
					setState(PlaybackState.Playing);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == player) {
					// When advance returns false, playback stops.
					if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC)) {
						load(playlist.currentIndex());
					} else {
						stopPlayback();
					}
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == player) {
					// Stopped goes first so the activity keeps the message on screen.
					stopPlayback();
					broadcastError("Unable to play " + item.title);
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
		});
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (item.isAsset()) {
				// Bundled tracks sit in the playlist's folder of the assets.
				String folder = playlist.folder;
				// Folder music and uri a.mp3 give music/a.mp3. A null or empty folder uses the uri
				// as it is.
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The player keeps its own hold on the descriptor once setDataSource returns,
					// so closing it here does not end playback.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation runs in the background, and onPrepared starts playback.
			player.prepareAsync();
		} catch (Exception e) {
			stopPlayback();
			broadcastError("Unable to play " + item.title);
			return;
		}
		setState(PlaybackState.Preparing);
		Intent nowPlaying = new Intent("com.zalnevio.laguchandranandni.broadcast.NOW_PLAYING_TEXT_CHANGED");
		nowPlaying.addCategory(Intent.CATEGORY_DEFAULT);
		nowPlaying.putExtra("com.zalnevio.laguchandranandni.extra.NOW_PLAYING_TEXT", item.title);
		sendBroadcast(nowPlaying);
		Intent trackChanged = new Intent("com.zalnevio.laguchandranandni.broadcast.TRACK_CHANGED");
		trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(trackChanged);
	}

	private void stopPlayback() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		// currentItem is cleared along with the player, so getTrackTitle is empty while stopped.
		currentItem = null;
	}

	// Keeps the state, writes it to the playlist and tells the activity.
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state too.
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.zalnevio.laguchandranandni.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnevio.laguchandranandni.extra.STATE", newState.name());
		// PLAYER_TYPE is always 0 from this service.
		intent.putExtra("com.zalnevio.laguchandranandni.extra.PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.zalnevio.laguchandranandni.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnevio.laguchandranandni.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumeOnLoad(boolean resumeOnLoad) {
		this.resumeOnLoad = resumeOnLoad;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// Anything not bundled counts as streaming, including REMOTE, LIVE and a null type.
		return currentItem != null && !currentItem.isAsset();
	}

	// True while a player holds a track, prepared or still preparing.
	public boolean hasTrackLoaded() {
		return player != null;
	}

	public int getPosition() {
		// -1 until the player is prepared, and again after it is released.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		// A seek before preparation is dropped, and no POSITION_CHANGED goes out.
		if (prepared) {
			player.seekTo(ms);
			Intent intent = new Intent("com.zalnevio.laguchandranandni.broadcast.POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zalnevio.laguchandranandni.extra.SEEK_POSITION", ms);
			sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}

package com.zalnevio.laguchandranandni;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.zalnevio.laguchandranandni.Playlist.PlaylistBuilder;
import com.zalnevio.laguchandranandni.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio265826_PlaylistManager
 *
 * Handles playlist file operations like
 * loading, saving or expanding
 * playlist files.
 *
 */
public class Audio265826_PlaylistManager extends IntentService {
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The current playlistFile if any
	 */
	private volatile PlaylistFile playlistFile;
	
	/**
	 * A reference to the playlist
	 * expander used to expand a playlist.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Indicates that this manager has been
	 * cancelled via onStartCommand.
	 */
	private volatile boolean cancelled;

	
	/**
	 * The current status of this manager.
	 */
	private volatile PlaylistStatus status;


	/**
	 * The Audio265826_PlaylistManager constructor.
	 */
	public Audio265826_PlaylistManager() {
		super("Audio265826_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}


	/**
	 * Returns the Playlist object if it has been loaded by this manager.
	 * Returns null if the playlist is not loaded, or not yet loaded.
	 * 
	 * @return
	 * 		The #Playlist object of this application.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

   	/**
	 * Loads a playlist from the given file and returns the result
	 * in a Playlist object. Returns null on error.
	 * 
	 * @param filename
	 * 		The name of the cache file to read from.
	 * @param expiryMillisecs
	 * 		If the time elapsed since the cached file was created is
	 * 		larger than expiryMillisecs the status is set to STALE and no value will be
	 * 		returned (useful if you only want a cache up to a certain age). Set to
	 * 		0 or less for no expiry limit.
	 * 
	 * @return
	 * 		A Playlist object built using the contents of the cached file.
	 */
	private Playlist loadPlaylist(String filename, long expiryMillisecs) {
		Playlist playlist = null;
		
		playlistFile = new PlaylistFile();
		if(playlistFile != null) {
			try {
				long now = System.currentTimeMillis();

				// Check cache for playlist file
				playlistFile.read(this, filename);

				// A file whose state is ERROR after read() builds no playlist: the status becomes
				// ERROR_LOADING and the caller broadcasts PLAYLIST_NOT_LOADED with that status.
				boolean readFailed = (playlistFile.fileState == PlaylistFile.FileState.ERROR);
				if(readFailed) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(!playlistFile.isCancelled() && !readFailed) {
					// Build a playlist object from the file contents
					// unless the cache file is expired.

					long playlistAge = now - playlistFile.timestamp;
					
					// A negative age means the file timestamp is in the future, and it is treated
					// as stale just like an over-age file. With an expiry of 86400000 ms (one
					// day), a file that is 90000000 ms old is STALE. An expiry of 0 or less turns
					// the age check off completely.
					if((expiryMillisecs > 0) && ((playlistAge < 0) || (playlistAge > expiryMillisecs))) {
						// Playlist exists but we're not going to load it due to its age
						this.setStatus(PlaylistStatus.STALE);
						
					} else {
						// Create a playlist from the cache file
						playlist = new Playlist(playlistFile, this);
						this.setStatus(PlaylistStatus.FRESH);
						
					}
				}
	    		
			} catch (FileNotFoundException e) {
				// Cache file doesn't exist
				this.setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				// Unable to read the file
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}

		
		return playlist;
	}

	
	
	/**
	 * Returns the current playlist status, see PlaylistStatus.
	 *
	 * Fetches the status from a shared preference value.
	 * 
	 * @param localContext
	 * 		The #ContextWrapper of the caller.
	 * 
	 * @return
	 * 		The PlaylistStatus enum indicating this manager's current state.
	 */
	static PlaylistStatus getStatus(ContextWrapper localContext) {
		// The status is read from shared preferences rather than the instance field, so callers
		// outside the service can query it. It defaults to UNKNOWN. valueOf throws if the stored
		// string is not a PlaylistStatus name.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = localContext.getSharedPreferences("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager", Context.MODE_PRIVATE);
		
		if((preferences != null) && (preferences.contains("STATUS"))) {
			value = PlaylistStatus.valueOf(preferences.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name())
			);
		}

		return value;
	}
	
	
	/**
	 * Assigns a playlist value to the currentPlaylist
	 * static member variable. This value is used to store
	 * the result of the playlist request.
	 * 
	 * Call this method instead of directly accessing the member.
	 * 
	 * @param playlist
	 * 		A reference to the playlist.
	 * 		Pass null to unset it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Save the playlist-object contents to disk.
	 * 
	 * @param playlist
	 * 		The playlist object to save to disk.
	 * @param filename
	 * 		The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, fails before any file is opened, and
		// ERROR_SAVING is broadcast.
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			// Invalid arguments
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new PlaylistFile(playlist);
		if(playlistFile == null) {
			return;
		}
		
		try {
			DataOutputStream out = null;
			playlistFile.fileState = PlaylistFile.FileState.SAVING;

			try {
				out = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(filename, Context.MODE_PRIVATE)
				));
				playlistFile.write(out);
				playlistFile.fileState = PlaylistFile.FileState.SAVED;
				
			} catch (IOException e) {
				playlistFile.fileState = PlaylistFile.FileState.ERROR;
				// The exception is rethrown so the outer catch sets ERROR_SAVING and broadcasts
				// the error; the finally block still closes the stream first.
				throw e;
				
			} finally {
				if(out != null) {
					// Flushing before close pushes the buffered bytes to the file. If flush or close
					// throws here, the error is reported through the same outer catch.
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that the cache file was saved
			Intent complete = new Intent();
			complete.setAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			complete.addCategory(Intent.CATEGORY_DEFAULT);
			complete.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(complete);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Sets the current status to the given value and
	 * stores the value in the preferences where
	 * it can be retrieved by getStatus.
	 * 
	 * @param value
	 * 		The status to set
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		// The status is stored with commit() rather than apply(), which writes it synchronously;
		// getStatus from another component then sees it straight away.
		SharedPreferences preferences = getSharedPreferences("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager", Context.MODE_PRIVATE);
		
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * Broadcasts an error
	 * 
	 * @param filename
	 * 		The filename to supply in the broadcast, specify
	 * 		null if no filename is applicable to the error.
	 * @param playlistID
	 * 		The playlist ID to supply in the broadcast, specify
	 * 		null if no playlistID is applicable to the error.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent error = new Intent();
		error.setAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast carries its current
		// name.
		error.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			error.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null) {
			error.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(error);
	}

	
	
	/**
	 * Returns true if the status indicates that the playlist
	 * is being expanded.
	 * 
	 * @param localContext
	 * 		The #ContextWrapper of the caller.
	 * 
	 * @return
	 * 		True if the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper localContext) {
		// These static checks read the shared preference status, so they reflect the last status
		// set by any instance of the service.
		return getStatus(localContext) == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Returns true if the playlist is currently loading.
	 * 
	 * @param localContext
	 * 		The #ContextWrapper of the caller.
	 *
	 * @return
	 * 		True if the updater is in LOADING or
	 * 		EXPANDING state.
	 */
	static boolean isLoading(ContextWrapper localContext) {
		PlaylistStatus status = getStatus(localContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if the playlist is currently saving.
	 * 
	 * @param localContext
	 * 		The #ContextWrapper of the caller.
	 *
	 * @return
	 * 		True if the updater is in SAVING or
	 * 		EXPANDING state.
	 */
	static boolean isSaving(ContextWrapper localContext) {
		PlaylistStatus status = getStatus(localContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * Cancels any running file operation or expansion.
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A file that is being saved is not flagged as cancelled, so a write in progress during
		// SAVING is left to finish instead of leaving a partial file.
		if((status != PlaylistStatus.SAVING) && (playlistFile != null) && (
			(playlistFile.fileState == PlaylistFile.FileState.LOADING) ||
			(playlistFile.fileState == PlaylistFile.FileState.SAVING)
		)) {
			// Set cancel flag
			playlistFile.fileState = PlaylistFile.FileState.CANCELLED;
		}

		if((playlistExpander != null) && ((playlistExpander.state == PlaylistBuilder.BuilderState.PENDING) || (playlistExpander.state == PlaylistBuilder.BuilderState.BUILDING))) {
			// Flag playlist request as cancelled
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}



	/**
	 * Start an asynchronous file cache operation.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			
			if("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME");
				// When no max age extra is given, the default is one day.
				long retainMS = intent.getLongExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					// Load the playlist file
					Playlist playlist = loadPlaylist(filename, retainMS);
					
					// The cancel check comes before the null check on the result, so a cancelled
					// load reports CANCELLED_LOADING even if a playlist was built.
					if(cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || 
						((playlistExpander != null) && (playlistExpander.isCancelled()))
					) {
						// Indicates that the load operation was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if(playlist != null) {
						// Broadcast notification that the playlist has been loaded
						if(playlist != null) {
							Intent complete = new Intent();
							complete.setAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_LOADED");
							complete.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published to the static field before the broadcast
							// goes out, so receivers that call getCurrentPlaylist() see the new
							// value.
							currentPlaylist = playlist;
							complete.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(complete);
						}
						
					} else {
						// Playlist not loaded
						Intent complete = new Intent();
						complete.setAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						complete.addCategory(Intent.CATEGORY_DEFAULT);
						complete.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.STATUS", status.name());
						complete.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(complete);
						
					}
				}
			
			} else if("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if(playlist != null) {
					String playlistID = playlist.id;
					Playlist built = null;
					Resources resources = null;
					// A missing resource id extra defaults to 0; getStringArray(0) throws
					// Resources.NotFoundException, which nothing here catches.
					int filesId = intent.getIntExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saving = (!"".equals(filename)) && (intent.getBooleanExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// The playlist is expanded from the value already held in currentPlaylist, so
					// a LOAD must have finished before EXPAND can succeed; otherwise the result is
					// ERROR_EXPANDING with no id.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

					} else if((playlist != null) && ((resources = getResources()) != null)) {
						// Expand the playlist with provided resource data
						playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
						
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] types = resources.getStringArray(typesId);
							
							// Specify metainfo for this expansion
							playlistExpander.link = playlist.link;
							playlistExpander.description = playlist.description;
							playlistExpander.image = playlist.image;
							playlistExpander.author = playlist.author;
							playlistExpander.folder = playlist.folder;
							
							built = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
					
					// The expander may have been cancelled from onStartCommand or onDestroy while
					// build() was running; that result is then thrown away and CANCELLED_EXPANDING
					// is reported. A cancel found before expanding has been reported above.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Reported once already
					} else if((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						
					} else if(built != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(built != null) {
							Intent complete = new Intent();
							complete.setAction("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							complete.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = built;
							complete.putExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.PLAYLIST_ID", built.id);
							sendBroadcast(complete);
						}

						// The save runs only after the EXPANDED broadcast, so listeners get the
						// expanded playlist before it is written to disk.
						if(saving) {
							savePlaylist(built, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zalnevio.laguchandranandni.PlaylistManager.extra.FILENAME"));
				
			} else if("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
		
	}

	
	/**
	 * onStartCommand is called when a startService
	 * request comes through. The base behaviour of IntentService
	 * is maintained but we also listen for a cancel signal.
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL intent is handled here, not in onHandleIntent, because IntentService queues
		// intents and runs them one at a time on a worker thread; flagging the running operation
		// must happen before the queued CANCEL would ever be reached. The intent is still passed
		// to super, so it is queued as well and later reaches the empty CANCEL branch.
		if((intent != null) && ("com.zalnevio.laguchandranandni.Audio265826.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;

			if(playlistFile != null) {
				// Cancel the file operation
				playlistFile.fileState = PlaylistFile.FileState.CANCELLED;
			}
			
			if(playlistExpander != null) {
				// Cancel the expansion
				playlistExpander.cancel();
			}
			
			// stopSelf() leads to onDestroy, which flags the file operation and the expander a
			// second time; the cancelled flag stays set on this instance, so a later LOAD or
			// EXPAND handled by the same instance reports itself as cancelled.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs as an Android service that keeps a map of audio cache items keyed by source uri and answers
 * every CacheStatus query by delegating to that map. Downloads, saves and loads are handed to
 * three helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader) through intents. Their
 * results come back as broadcasts to three inner receivers, which onCreate registers and onDestroy
 * removes, and which update the map and re-broadcast results under this service's own actions.
 * Status changes the map reports through its listener become STATUS_CHANGE broadcasts and are also
 * passed to the one external listener. Saves and loads are tracked by file name, and a load asked
 * for during a save waits in pendingLoadFileName until that save reports back.
 */
package com.zalnevio.laguchandranandni;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Both implements CacheStatus and holds a CacheStatus, so each interface method is answered by
 * forwarding to the held map, with a default returned once the map is gone.
 */
public class AudioCacheService extends Service implements CacheStatus {

    /**
     * The single external listener; the map's own listener is a wrapper that reads this field on
     * each change, so replacing it takes effect without touching the map.
     */
    private CacheStatus.StatusListener listener;
    /**
     * Name of the file the current map was last loaded from; empty until a LOADED result arrives
     * and again after unloadCache, and onDestroy saves back to this name.
     */
    String loadedFileName = "";
    /**
     * A load requested while a save was in flight; started by the saver receiver once that save
     * ends in any way.
     */
    String pendingLoadFileName = "";
    private boolean saving;
    /**
     * Name of the save in flight; saveCache ignores a request for this same name, and saver
     * results for any other name are dropped.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    /**
     * Name of the load in flight; loader results for any other name are dropped.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Must stay an AudioCacheMap, because saveCache casts it to put it into the saver intent as a
     * parcelable extra.
     */
    CacheStatus cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder around this service, so bound clients call its
        // CacheStatus methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // Keeps a map that already exists and only replaces a missing one or the shared EMPTY
        // instance, so the listener below is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change is first broadcast to the app, then given to the external listener
        // if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is created and registered only if it is not already present; the filters
        // list the exact actions their onReceive methods test, and because they add DEFAULT,
        // broadcasts carrying that category still match.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zalnevio.laguchandranandni.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalnevio.laguchandranandni.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zalnevio.laguchandranandni.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalnevio.laguchandranandni.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save tracking starts clear when the receiver is first registered, so the first
                // saveCache call for any name goes through.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * From Android 13 (TIRAMISU) registration takes an export flag; NOT_EXPORTED limits the
     * receivers to broadcasts from within this app, while older versions use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are removed first, so no helper result can touch the map while it is being torn
     * down; the save and load flags are cleared along with them.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is nulled, because saveCache reads the map; savingFileName was
        // just cleared, so a non-empty loadedFileName is always sent to the saver, while an empty
        // one saves nothing.
        saveCache(loadedFileName);
        if (cache != null) {
            // Detaching the listener stops the map from reaching broadcastStatus or the external
            // listener after the service is gone; afterwards every getter returns its default.
            cache.setListener(null);
        }
        cache = null;

    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM are accepted but do nothing, and an
     * action matching none of the listed actions is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zalnevio.laguchandranandni.AudioCache.action.START")) {
            // ignore
        } else if (action.equals("com.zalnevio.laguchandranandni.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to this fixed file name, so both
                // save and load always have a target.
                fileName = "com.zalnevio.laguchandranandni_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.zalnevio.laguchandranandni.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.zalnevio.laguchandranandni_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.zalnevio.laguchandranandni.AudioCache.action.SET_ITEM")) {
            // ignore
        } else if (action.equals("com.zalnevio.laguchandranandni.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
            // Both flags default to false when the extras are absent, so a plain DOWNLOAD reuses a
            // cached file and does not autoplay.
            boolean overwrite = intent.getBooleanExtra("com.zalnevio.laguchandranandni.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.zalnevio.laguchandranandni.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
            deleteFromCache(fromUri);
        }

        // NOT_STICKY: if the process is killed, Android does not restart the service on its own to
        // redeliver anything.
        return Service.START_NOT_STICKY;
    }

    /**
     * Generic failure: carries an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell
     * which item failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * The state goes out as its enum name, so it crosses the broadcast as a string; for example
     * DOWNLOADING is sent as "DOWNLOADING".
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState broadcastStatus) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.STATUS", broadcastStatus.name());
        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILE", fromUri);

        sendBroadcast(broadcast);
    }

    /**
     * Callers in this service pass the save or load file name here, and it is carried under
     * FILENAME.
     */
    final void broadcastCancelled(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILENAME", fromUri);

        sendBroadcast(broadcast);
    }

    @Override
    public final CacheItem getItem(String fromUri){
        // Each getter forwards to the map; once onDestroy has set cache to null they return
        // CacheItem.empty(), false, NONE or an empty string.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getCacheFolder(){
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Only the field changes; the forwarding wrapper already installed on the map picks up the
        // new listener on its next status change.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress){
        // Each setter forwards to the map and does nothing at all once the map has been dropped.
        if (cache != null){
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress,  CacheItem.CacheState status){
        if (cache != null){
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status){
        if (cache != null){
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setLocalPath(String fromUri, String localPath){
        if (cache != null){
            cache.setLocalPath(fromUri, localPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded){
        if (cache != null){
            cache.setDownloaded(fromUri, downloaded);
        }
    }


    /**
     * Returns true when the file is already cached and still on disk, or when a download was
     * started; returns false when there is no map, the uri is null or empty, or CacheAllowance
     * refuses.
     */
    public final boolean download(final String fromUri, boolean overwrite, final boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isDownloaded(fromUri)) {
                // file already downloaded: report it if it is still there
                String filePath = cache.getFilePath(fromUri);
                // A file that is recorded as downloaded but is missing from disk falls through, so
                // it is downloaded again.
                if (new File(filePath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.zalnevio.laguchandranandni.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            // Every new download depends on CacheAllowance; when it refuses, nothing in the map
            // changes and the call returns false.
            if (CacheAllowance.isAllowed()) {
                // QUEUED is set before the downloader starts; DOWNLOADING follows only once the
                // downloader's broadcast reaches FileDownloaderReceiver.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache folder and any missing parents before the downloader writes
                // into it; the result is not checked.
                new File(cache.getCacheFolder()).mkdirs();

                String file = cache.getFileName(fromUri);
                // The local path is recorded as the bare file name, while the downloader below is
                // given the full path from getFilePath.
                cache.setLocalPath(fromUri, file);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", fromUri);
                intent.putExtra("com.zalnevio.laguchandranandni.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.zalnevio.laguchandranandni.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.zalnevio.laguchandranandni.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zalnevio.laguchandranandni.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheSaver unless a save under the same name is already in flight; for example,
     * two SAVE_CACHE calls for "a.dat" start one save, and once its result clears savingFileName a
     * third call starts another. A different name while saving starts a second save and replaces
     * savingFileName, so the first save's result is then dropped by the receiver.
     */
    final void saveCache(String filename){
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The whole map is carried as a parcelable extra, which is why cache has to be
                    // an AudioCacheMap.
                    intent.putExtra("com.zalnevio.laguchandranandni.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    intent.putExtra("com.zalnevio.laguchandranandni.extra.FILENAME", filename);
                    saving = true;
                    savingFileName = filename;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Same rule as saveCache, keyed on loadingFileName. While a save runs the load is left
     * pending until the save's result arrives. Starting the load also clears a matching pending
     * load so it is not run a second time.
     */
    final void loadCache(String filename){
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // Example: while "a.dat" is being saved, loadCache("b.dat") only records "b.dat";
                // when the saver reports on "a.dat", the receiver calls loadCache("b.dat") again
                // with saving now false, and the loader is started.
                if (saving) {
                    pendingLoadFileName = filename;
                } else if (!filename.equals(loadingFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.zalnevio.laguchandranandni.extra.FILENAME", filename);
                    loading = true;
                    loadingFileName = filename;
                    startService(intent);
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the map under filename and starts an empty one; the saver's SAVED then starts the
     * pending load.
     */
    final void unloadCache(String filename) {
        // The save must be requested before the map is replaced, since saveCache reads the current
        // map into its intent.
        saveCache(filename);
        cache = new AudioCacheMap();
        // The new map needs the same forwarding listener as in onCreate, or its status changes
        // would reach neither broadcasts nor the external listener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // With the name cleared, a later onDestroy passes an empty name to saveCache, which then
        // saves nothing, so the empty map never overwrites a saved file.
        loadedFileName = "";
    }

    /**
     * Returns true once the uri is known to be downloaded and CacheAllowance permits, even if the
     * path is empty and nothing is done; the real outcome of a deletion arrives later as a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0
                && CacheAllowance.isAllowed() && cache.isDownloaded(fromUri)) {
            // Captured as final so the asynchronous callback can report the same path it was
            // given.
            final String toPath = cache.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    // DeleteTask is given the path and calls back with whether the file was
                    // removed; the map is updated only on success.
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                // The service's own setters, since onDestroy may have dropped the
                                // map meanwhile.
                                setDownloaded(fromUri, false);
                                // After deletion the item stays in the map as READY with the
                                // downloaded flag off, so a later download() starts a fresh
                                // download.
                                setStatus(fromUri, CacheItem.CacheState.READY);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.DELETED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", fromUri);
                                broadcast.putExtra("com.zalnevio.laguchandranandni.extra.TO_PATH", toPath);
                                sendBroadcast(broadcast);
                            } else {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The message comes from the unable_to_delete_file string
                                // resource, formatted with the path that could not be removed.
                                broadcast.putExtra("com.zalnevio.laguchandranandni.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, toPath));
                                broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILE", fromUri);
                                sendBroadcast(broadcast);
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone from disk, so the map is corrected at once without
                    // a task and without a DELETED broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Every saver result, whether SAVED, CANCELLED or ERROR, is acted on only if its file name
     * equals savingFileName; each outcome clears the save state and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    // loadCache sees saving as false now and starts the loader; the pending name
                    // is then cleared whether or not it was started.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Loader results are acted on only if their file name equals loadingFileName; only LOADED
     * replaces the map, while CANCELLED and ERROR keep the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map arrives as a parcelable extra and replaces the current one;
                    // the forwarding listener is then attached to it below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.zalnevio.laguchandranandni.extra.AUDIO_CACHE");

                    // A load for this same name that was waiting on a save is cleared so it does
                    // not run again.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    // LOADED is re-broadcast before the loading state is cleared, so any loadCache
                    // call those broadcasts trigger still sees this name as in flight.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Downloader results update the map only for uris it contains, so results for uris the current
     * map lacks, for example after unloadCache or a LOADED result replaced it, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.zalnevio.laguchandranandni.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.TO_PATH");
                        // Moves the item from QUEUED to DOWNLOADING and tells the app where the
                        // file is being written.
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.zalnevio.laguchandranandni.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.TO_PATH");
                        // The downloaded flag is what download() and deleteFromCache() check,
                        // while the status is what listeners see, so both are set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay flag set by download() comes back through the downloader
                        // and is passed on unchanged with DOWNLOADED.
                        boolean autoplay = intent.getBooleanExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", false);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }

            } else if ("com.zalnevio.laguchandranandni.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // A cancelled download only changes the status; no broadcast of its own is
                        // sent besides the map's status change.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }

            } else if ("com.zalnevio.laguchandranandni.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // The item is marked ERROR before either error broadcast below is sent.
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String err = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.ERROR_MESSAGE");
                        if (err != null && err.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zalnevio.laguchandranandni.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // When the downloader supplies a message, it is sent as ERROR_MESSAGE
                            // with the track's uri as FILE; otherwise the generic error with an
                            // empty FILE is sent.
                            broadcast.putExtra("com.zalnevio.laguchandranandni.extra.ERROR_MESSAGE", err);
                            broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILE", fromUri);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

}

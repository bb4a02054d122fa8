/*
 * Keeps an in-memory audio cache map and coordinates the helper services that load, save, download
 * into and update it. Requests arrive as start intents or as direct calls through the binder. The
 * service then starts AudioCacheLoader, AudioCacheSaver, FileDownloader or AudioCacheUpdater and
 * learns each outcome through four local-broadcast receivers registered in onCreate; these update
 * the current map and rebroadcast the results for the UI. A static registry shares maps by cache
 * filename, and fields track the current, loading and saving filenames. Status changes set
 * lastChangeTime, and saves happen when that time is newer than the start of the last save;
 * pending downloads are counted so the service stays in the foreground until each has a result.
 */
package com.quadarex.lagucakmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the local audio file cache.
 * <p>
 * Wraps an internal {@link AudioCacheMap} and exposes the {@link CacheController} interface
 * to bound clients via a binder. Also handles file downloads (via {@link FileDownloader}),
 * persistence (via {@link AudioCacheSaver}), and loading from disk (via {@link AudioCacheLoader}),
 * broadcasting results back to the UI through {@link LocalBroadcastManager}.
 * Runs in the foreground during active downloads.
 */
public class AudioCacheService extends Service implements CacheController {
    /** Starts the service without any further work. */
    static final String ACTION_START = "com.quadarex.lagucakmad.AudioCache.action.START";
    /** Saves the cache map to internal storage as {@code filename}. */
    static final String ACTION_SAVE_CACHE = "com.quadarex.lagucakmad.AudioCache.action.SAVE_CACHE";
    /** Reads the cache file {@code filename} back from storage into the active {@link AudioCacheMap}. */
    static final String ACTION_LOAD_CACHE = "com.quadarex.lagucakmad.AudioCache.action.LOAD_CACHE";
    /** Accepted but ignored. */
    static final String ACTION_SET_ITEM = "com.quadarex.lagucakmad.AudioCache.action.SET_ITEM";
    /** Enqueues the URL {@code fromUri} for download to the cache directory. */
    static final String ACTION_DOWNLOAD = "com.quadarex.lagucakmad.AudioCache.action.DOWNLOAD";
    /** Deletes the cached file identified by {@code fromUri}. */
    static final String ACTION_DELETE = "com.quadarex.lagucakmad.AudioCache.action.DELETE";
    /** Internal key used in broadcast {@link Intent} extras to identify the cache file being operated on. */
    static final String EXTRA_FILENAME = "com.quadarex.lagucakmad.extra.FILENAME";
    /** Internal key used in broadcast {@link Intent} extras to carry the origin audio URL. */
    static final String EXTRA_FROM_URI = "com.quadarex.lagucakmad.extra.FROM_URI";
    /** Internal key used in broadcast {@link Intent} extras to carry the local file path. */
    static final String EXTRA_TO_PATH = "com.quadarex.lagucakmad.extra.TO_PATH";
    /** Internal key used in broadcast {@link Intent} extras to carry an error message. */
    static final String EXTRA_ERROR_MESSAGE = "com.quadarex.lagucakmad.extra.ERROR_MESSAGE";
    /**
     * These extras name the cache file a download belongs to and carry the autoplay settings; the
     * downloader receiver reads the filename extra from FileDownloader broadcasts to tell whether
     * the download belongs to currentFilename.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quadarex.lagucakmad.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "com.quadarex.lagucakmad.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.quadarex.lagucakmad.extra.AUTOPLAY_INTENT";
    /**
     * EXTRA_OVERWRITE is read from DOWNLOAD intents, while EXTRA_ONLY_IF_CHANGED makes SAVE_CACHE
     * skip the save when hasUnsavedChanges is false.
     */
    static final String EXTRA_OVERWRITE = "com.quadarex.lagucakmad.extra.OVERWRITE";
    static final String EXTRA_ONLY_IF_CHANGED = "com.quadarex.lagucakmad.extra.ONLY_IF_CHANGED";
    /**
     * EXTRA_FILE carries the URI in status broadcasts and the file or URI in error broadcasts;
     * EXTRA_TIMESTAMP stamps each request sent to FileDownloader.
     */
    private static final String EXTRA_FILE = "com.quadarex.lagucakmad.extra.FILE";
    static final String EXTRA_ACCEPT_HEADER = "com.quadarex.lagucakmad.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.quadarex.lagucakmad.extra.TIMESTAMP";
    /**
     * Lists the MIME types the downloader is told to refuse; enqueueDownload sends only text/html.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quadarex.lagucakmad.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set on loader requests from mergeAndDeleteFile and read back from loader broadcasts to
     * choose the merge branches.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.quadarex.lagucakmad.extra.MERGE_AND_DELETE";
    /**
     * The key and path extras go with AudioCacheUpdater: they are put on the SET_DOWNLOADED
     * request and read from its result broadcasts.
     */
    static final String EXTRA_KEY = "com.quadarex.lagucakmad.extra.KEY";
    static final String EXTRA_PATH = "com.quadarex.lagucakmad.extra.PATH";
    /**
     * Byte counts from FileDownloader PROGRESS broadcasts, used to draw the notification progress
     * bar.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.quadarex.lagucakmad.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.quadarex.lagucakmad.extra.TOTAL_BYTES";
    /** Action sent to {@link AudioCacheUpdater} to mark an item of another cache file as downloaded. */
    static final String ACTION_SET_DOWNLOADED = "com.quadarex.lagucakmad.AudioCacheUpdater.action.SET_DOWNLOADED";
    /** Broadcast action sent when a file download begins. */
    static final String BROADCAST_DOWNLOADING = "com.quadarex.lagucakmad.AudioCache.broadcast.DOWNLOADING";
    /** Broadcast action sent when a file download has finished. */
    static final String BROADCAST_DOWNLOADED = "com.quadarex.lagucakmad.AudioCache.broadcast.DOWNLOADED";
    /** Internal key used in broadcast {@link Intent} extras to carry a {@link CacheItem.CacheStatus} value. */
    private static final String EXTRA_STATUS = "com.quadarex.lagucakmad.extra.STATUS";
    /** Broadcast action sent when the cache file has been successfully persisted to disk. */
    static final String BROADCAST_SAVED = "com.quadarex.lagucakmad.AudioCache.broadcast.SAVED";
    /** Broadcast action sent when a cache file has been loaded. */
    static final String BROADCAST_LOADED = "com.quadarex.lagucakmad.AudioCache.broadcast.LOADED";
    /** Broadcast action sent when a save or load operation was cancelled. */
    static final String BROADCAST_CANCELLED = "com.quadarex.lagucakmad.AudioCache.broadcast.CANCELLED";
    /** Broadcast action sent when a file could not be deleted or a storage error occurred. */
    static final String BROADCAST_ERROR = "com.quadarex.lagucakmad.AudioCache.broadcast.ERROR";
    /** Broadcast action sent when a requested resource is already present in the cache. */
    static final String BROADCAST_ALREADY_IN_CACHE = "com.quadarex.lagucakmad.AudioCache.broadcast.ALREADY_IN_CACHE";
    /** Broadcast action sent when a cached file has been deleted successfully. */
    static final String BROADCAST_DELETED = "com.quadarex.lagucakmad.AudioCache.broadcast.DELETED";
    /** Broadcast action sent when a cache entry's status changes. */
    static final String BROADCAST_STATUS_CHANGE = "com.quadarex.lagucakmad.AudioCache.broadcast.STATUS_CHANGE";
    /** Capacity passed to each new {@link AudioCacheMap}. */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /** Registry mapping cache filenames to their in-memory {@link AudioCacheMap} instances. */
    private static Map<String, AudioCacheMap> caches;
    /** The cache file currently loaded into memory; empty string if none. */
    private String currentFilename = "";
    /** Filename queued to be loaded once the current save operation completes. */
    private String pendingLoadFilename = "";
    /** Filename of the cache file currently being saved; empty string if idle. */
    private String savingFilename;
    /** Local broadcast manager used to receive results from background service operations. */
    LocalBroadcastManager localBroadcastManager;
    /** Filename of the cache file currently being loaded; empty string if idle. */
    private String loadingFilename;
    /** Receiver for {@link FileDownloader} broadcast results. */
    private FileDownloaderReceiver downloaderReceiver;
    /** Receiver for {@link AudioCacheSaver} broadcast results. */
    private AudioCacheSaverReceiver saverReceiver;
    /** Receiver for {@link AudioCacheLoader} broadcast results. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Receiver for {@link AudioCacheUpdater} broadcast results. */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** System notification manager used to update the foreground download progress notification. */
    private NotificationManager notificationManager;
    /** Builder for the foreground download progress notification; lazily created on first use. */
    private NotificationCompat.Builder notificationBuilder;
    /** Set of audio URLs that have been enqueued for download but whose result has not yet been received. */
    private Set<String> pendingDownloads;
    /** Count of active background download tasks; service exits foreground when this reaches zero. */
    private int activeDownloads;
    /**
     * Timestamp of the most recent in-memory change to the cache map.
     * Compared against {@link #lastSaveTime} to determine whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Start time of the most recent successful save of the cache map to disk.
     * A value of 0 means no save has occurred since the service started.
     */
    private long lastSaveTime;
    /** Start time of the save in progress. */
    private long saveStartTime;
    /** Optional external listener notified when any cache entry's status changes. */
    private CacheController.CacheStatusListener externalStatusListener;

    /**
     * Returns the capacity used for every AudioCacheMap this service creates, so other classes can
     * build maps of the same size.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /** Registers an {@link AudioCacheMap} instance under {@code filename}; a {@code null} cache removes the entry. */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored, so nothing can be registered or removed under an empty
        // key.
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        // The registry is static and created on first use, so it outlives any one service instance
        // for as long as the process lives. ConcurrentHashMap rejects null values, which is why a
        // null cache is handled as a removal rather than a put.
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /** Returns the in-memory {@link AudioCacheMap} registered under {@code filename}, or {@code null}. */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        // A null or empty name, or a registry not yet created, yields null without a lookup.
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }

        return cache;
    }

    /**
     * Records that {@code filename} could not be found on disk so future load attempts can be skipped.
     * Writes a {@code notfound_<filename>} flag to {@link SharedPreferences}.
     */
    private static void markFileNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The preference file is named after this class, the same file mergeAndDeleteFile
            // reads the flag from; for filename list.dat the key is notfound_list.dat.
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a following mergeAndDeleteFile already sees the flag.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind hands the client a new ServiceBinder built around this service, through which it
     * calls the CacheController methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, the current map and the four result receivers; each
     * receiver is created only while its field is still null, matching the teardown in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, and the channel id audio_cache must match
        // the one given to the builder in getNotificationBuilder. Low importance with no badge,
        // lights or vibration keeps the download notification quiet, and creating a channel again
        // with an existing id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map already, so a new one is built only if the
        // field was cleared or holds the AudioCacheMap.EMPTY instance.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // The status listener is attached here, not in the field initializer, because
        // broadcastStatusListener is declared, and so initialized, after currentCache.
        currentCache.statusListener = broadcastStatusListener;

        if (downloaderReceiver == null) {
            // Listens to every FileDownloader result; LocalBroadcastManager delivers only within
            // this process and calls onReceive on the main thread.
            IntentFilter intentFilter = new IntentFilter("com.quadarex.lagucakmad.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.quadarex.lagucakmad.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quadarex.lagucakmad.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quadarex.lagucakmad.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quadarex.lagucakmad.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quadarex.lagucakmad.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.quadarex.lagucakmad.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.quadarex.lagucakmad.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFilename starts as null and becomes empty only here; startSaving compares
                // it with equals, which treats null the same as an idle state.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The same reset for the load guard checked by startLoading.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads into cache files other than
            // the current one.
            IntentFilter intentFilter = new IntentFilter("com.quadarex.lagucakmad.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.quadarex.lagucakmad.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.quadarex.lagucakmad.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED result of that save is not
     * received by this instance and lastSaveTime is not updated by it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save only if a status change is newer than the start of the last save.
        saveIfChanged();

        // Detaching both listeners stops the map, which may still sit in the static registry, from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    /**
     * Dispatches incoming {@link Intent}s to the appropriate file operation method.
     * Handles {@link #ACTION_SAVE_CACHE}, {@link #ACTION_LOAD_CACHE}, {@link #ACTION_DOWNLOAD} and
     * {@link #ACTION_DELETE}; {@link #ACTION_START} and {@link #ACTION_SET_ITEM} do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Branches on the action string; an action that matches no branch is ignored.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing filename falls back to the current file; if both are empty, startSaving
            // gets an empty or null name and does nothing.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false) {
                saveCache(filename);
            } else if (hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // AudioCacheLoaderReceiver only adopts a loaded map whose name equals currentFilename,
            // so this request in effect reloads the current file.
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // do nothing
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay PendingIntent is handed on to FileDownloader and sent once the download
            // is reported complete.
            enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // After a kill the system does not recreate the service unless new start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receives the AudioCacheMap's own file deletions and turns each into a DELETED or ERROR
     * broadcast; on failure the URI goes into EXTRA_FILE and the message names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after deleteListener so that the listener is already set when this initializer
     * runs.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Makes filename the current cache file. With the same name nothing happens. When another
     * named file is current, its map is registered under the old name and saved, and the new
     * file's map is then selected without merging. With no current name, the unnamed map is merged
     * into the selected one. Example: current a, switching to b saves a and then uses the
     * registered b map, or loads b from disk.
     */
    public final void switchCache(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename) == false) {
                    // Registering before saving keeps the old map reachable by its name after
                    // currentCache moves on.
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        registerCache(currentFilename, currentCache);
                        saveCache(currentFilename);
                    } else {
                        // Items gathered before any file was chosen are kept by merging them into
                        // the selected map.
                        selectCache(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Also reached when currentCache is null, in which case nothing is saved first.
            selectCache(filename, false);
        }
    }

    /**
     * Picks the registered map for filename or, if none exists, creates an empty one, registers it
     * and starts loading the file from disk. With merge set, the items of the map being replaced
     * are merged into the registered map. Either way the chosen map gets this service's listeners
     * and filename becomes currentFilename.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = broadcastStatusListener;
            registerCache(filename, currentCache);
            // The fresh map serves requests until AudioCacheLoaderReceiver handles the LOADED
            // result and calls this method again with merge set.
            startLoading(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastStatusListener;

            // The merge is skipped when the registered map already is the current one, so a map is
            // never merged into itself.
            if (merge && (currentCache != null) && (cache != currentCache)) {
                cache.merge(currentCache);
            }

            currentCache = cache;
        }

        currentFilename = filename;
    }

    /**
     * Used after the last active download ends and when the service is destroyed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under filename whether or not it changed; startSaving ignores an empty
     * name.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Asks AudioCacheLoader to read filename. A load is not started again while loadingFilename
     * still holds the same name; the loader receiver clears that name on LOADED for the current
     * file and on CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (filename.equals(loadingFilename) == false) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                // A load that was waiting for a save to finish is satisfied by this request.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Hands cache to AudioCacheSaver under filename. A second save of the name already being saved
     * is dropped until the saver reports back and savingFilename is cleared.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && (filename.equals(savingFilename) == false)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);

                // The intent carries only the name, so the map is placed in the static registry
                // under it, where getCache can find it.
                registerCache(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // Taken before the saver starts; on SAVED it becomes lastSaveTime, see
                // AudioCacheSaverReceiver.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and
                // startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * These setters forward to the current map and do nothing when there is none; any resulting
     * status change reaches broadcastStatusListener through the map.
     */
    public final void setItemLoaded(String fromUri, boolean loaded) {
        if (currentCache != null) {
            currentCache.setItemLoaded(fromUri, loaded);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemStatus(fromUri, status);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setItemSize(fromUri, size);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * True only if fromUri was enqueued or reported as downloading and no result has removed it
     * since; a null set or a null URI gives false.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Result broadcasts carry the DEFAULT category, which a receiver's filter must also list for
     * the intent to match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error without a message; EXTRA_FILE is set to an empty string so receivers always find
     * that extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both callers pass a URI as filename; it is sent as EXTRA_FILE along with the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These query methods answer from the current map and return false or an empty string when
     * there is none.
     */
    public final boolean hasCacheItem(String fromUri) {
        boolean success = false;

        if (currentCache != null) {
            success = currentCache.hasItem(fromUri);
        }

        return success;
    }

    public final boolean isDownloaded(String fromUri) {
        boolean downloaded = false;

        if (currentCache != null) {
            downloaded = currentCache.isDownloaded(fromUri);
        }

        return downloaded;
    }

    public final String getFilePath(String fromUri) {
        String path = "";

        if (currentCache != null) {
            path = currentCache.getFilePath(fromUri);
        }

        return path;
    }

    public final String getCacheFileName(String fromUri) {
        String path = "";

        if (currentCache != null) {
            path = currentCache.getCacheFileName(fromUri);
        }

        return path;
    }

    public final String getCacheDirectory() {
        String path = "";

        if (currentCache != null) {
            path = currentCache.getCacheDirectory();
        }

        return path;
    }

    /** Downloads {@code fromUri} into the cache without overwriting and without autoplay. */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The same id is used for startForeground and for the progress updates, so each update
     * replaces the single foreground notification.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;

    /** Lazily creates a non-dismissable progress notification for the foreground service. */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is shared, so settings from earlier calls, such as the last progress bar,
        // stay on it until overwritten.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call counts one more active download and starts or refreshes the foreground
     * notification; decrementActiveDownloads undoes the count.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * The set is created on demand and dropped again when it empties, so a null set means nothing
     * is pending.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once for each counted download that reached a result. When the count drops to zero or
     * below it is reset to 0, unsaved changes are saved and the foreground notification is
     * removed. Example: with two downloads pending the count is 2; the first result leaves 1 and
     * keeps the notification, the second leaves 0 and ends the foreground state.
     */
    private void decrementActiveDownloads() {
        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Attached to every map the service makes current. Each status change stamps lastChangeTime,
     * which makes hasUnsavedChanges true, broadcasts STATUS_CHANGE and informs the external
     * listener when one is set.
     */
    final private CacheStatusListener broadcastStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The status travels as its enum name, so receivers can turn it back with
     * CacheItem.CacheStatus.valueOf; the URI goes in EXTRA_FILE.
     */
    private void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so nothing counts as unsaved until a status change or a load sets
     * lastChangeTime. Example: change at 100, a save started at 200 completes, change at 250: 250
     * > 200, so the map is still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Deletes the cached file for {@code fromUri} and resets its entry to not downloaded.
     * Returns {@code false} if the item is not downloaded or the cache cannot be used.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean valid = false;

        // Work happens only for a non-empty URI whose item is downloaded, and only while
        // NetworkUtils.isAvailable() reports true; otherwise false is returned and nothing
        // changes.
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0) && NetworkUtils.isAvailable() && currentCache.isDownloaded(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);

            // A downloaded item without a path is reported as handled without any change.
            if ((path == null) || (path.length() <= 0)) {
                valid = true;
            } else if (new File(path).exists()) {
                final AudioCacheMap cache = currentCache;

                // Deletion runs in a FileDeleteTask, so true is returned before it finishes and
                // the outcome arrives later as a DELETED or ERROR broadcast.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            // This callback runs after the task finishes and updates the map that
                            // held the item, even if the service switched or dropped it since.
                            cache.setItemLoaded(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                valid = true;
            } else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                currentCache.setItemLoaded(fromUri, false);
                currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                valid = true;
            }
        }

        return valid;
    }

    /** Cancels the download of {@code fromUri} if it is queued or running. */
    public final void cancelDownload(String fromUri) {
        // Only a queued or downloading item is cancelled; the status change comes back later
        // through the FileDownloader CANCELLED broadcast handled in FileDownloaderReceiver.
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheStatus status = currentCache.getItemStatus(fromUri);

            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                final Intent intent = new Intent("com.quadarex.lagucakmad.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Starts downloading {@code fromUri} into the cache unless it is already pending, or already
     * cached and {@code overwrite} is not set. Returns {@code true} if the item is pending, cached or queued.
     */
    public final boolean enqueueDownload(final String fromUri, final boolean overwrite, final boolean continuePlayback, PendingIntent autoplayIntent) {
        boolean valid = false;

        // A URI already pending returns true without counting another download or touching the
        // map.
        if (isPending(fromUri)) {
            valid = true;
        } else {
            // Foreground starts before any checks, so every non-pending call adds one to
            // activeDownloads; a call that starts no download takes it back at the end.
            startDownloadForeground(getNotificationBuilder().setContentText("").build());
            if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // Without overwrite, a downloaded item whose file still exists is marked READY and
                // reported as already in cache; if the file is missing, the item is downloaded
                // again.
                if (!overwrite && currentCache.isDownloaded(fromUri)) {
                    String path = currentCache.getFilePath(fromUri);

                    if (new File(path).exists()) {
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        valid = true;
                    }
                }
                // With no network, valid stays false and the count taken above is given back at
                // the end.
                if (!valid && NetworkUtils.isAvailable()) {
                    currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    final Intent intent = new Intent(this, FileDownloader.class);

                    // The cache directory is created before the target path is made, and the path
                    // is stored on the item before the intent reads it back.
                    new File(currentCache.getCacheDirectory()).mkdirs();
                    final String path = currentCache.createFilePath(fromUri);

                    currentCache.setItemPath(fromUri, path);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, continuePlayback);
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // FileDownloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cache check above is skipped.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> mimeTypes = new ArrayList<>();

                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                    // The URI becomes pending only after the start request, and that keeps the
                    // foreground count taken above.
                    startService(intent);
                    addPendingDownload(fromUri);

                    valid = true;
                }
            }
            // Example: for a cached file the count goes from 0 to 1 at the start; valid is true
            // but nothing is pending, so the count returns to 0, unsaved changes are saved and the
            // foreground state ends.
            if (!isPending(fromUri)) {
                decrementActiveDownloads();
            }
        }

        return valid;
    }

    /**
     * Asks {@link AudioCacheLoader} to load {@code filename} for merging into the current cache,
     * unless it was marked as not found or is the current cache file.
     */
    public final void mergeAndDeleteFile(String filename) {
        // filename must not be null. A name flagged notfound_ in preferences, or equal to
        // currentFilename, is not requested.
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                final SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }

            if (notFound == false) {
                if (filename.equals(currentFilename) == false) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The merge flag routes the LOADED, FILE_NOT_FOUND and ERROR results to their
                    // merge branches in AudioCacheLoaderReceiver; loadingFilename is not touched,
                    // so this request neither blocks nor is blocked by startLoading.
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /** Returns the cache item for {@code fromUri}, or an empty {@link CacheItem} if there is no cache. */
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem item;

        if (currentCache != null) {
            item = currentCache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * Receives {@link FileDownloader} broadcast results and updates the {@link AudioCacheMap}
     * accordingly (advancing through QUEUED → DOWNLOADING → DOWNLOADED/ERROR/CANCELLED).
     * For non-current-file downloads, immediately enqueues an {@link AudioCacheUpdater} run.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download belongs to the current file when its cache filename matches; otherwise
            // each branch below still applies it to the current map if that map holds the URI.
            final boolean isCurrentFile = ((filename != null) && filename.equals(currentFilename));

            if ("com.quadarex.lagucakmad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding again is harmless because the set keeps each URI only once.
                        addPendingDownload(fromUri);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // This is a separate if rather than an else-if, but the actions exclude each other, so
            // only one branch runs.
            if ("com.quadarex.lagucakmad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        currentCache.setItemLoaded(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent is sent here, after the map marks the item
                        // downloaded; a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePendingDownload so the count drops once for this
                        // result; for the current file it drops even when the URI was not pending.
                        final boolean wasPending = isCurrentFile || isPending(fromUri);

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (wasPending) {
                            decrementActiveDownloads();
                        }
                    }
                }

                // Example: a download started for file a finishes while b is current. If b also
                // holds the URI, b's map is updated above and the count drops there;
                // AudioCacheUpdater then records the item in a, and its SAVED result only
                // rebroadcasts DOWNLOADED. If b lacks the URI, the updater's SAVED result finds it
                // pending and drops the count there.
                if (!isCurrentFile) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // the download belongs to another cache file, so let AudioCacheUpdater record it there
                    if ((filename != null) && (filename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (path != null) && (path.length() > 0)) {
                        final Intent startIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All downloader extras, the autoplay ones included, are copied first;
                            // the puts that follow then set the filename, key and path the updater
                            // reads.
                            startIntent.putExtras(intent.getExtras());
                        }

                        startIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        startIntent.putExtra(EXTRA_KEY, fromUri);
                        startIntent.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                    }
                }
            } else if ("com.quadarex.lagucakmad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = "";

                        // Shows the last path segment in the notification, so /x/y/song.mp3 gives
                        // song.mp3 and a name without any separator is shown whole; a backslash is
                        // looked for only when no slash is found.
                        if (path != null) {
                            int i = path.lastIndexOf('/');

                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }

                            name = (i < 0) ? path : path.substring(i + 1);
                        }

                        // Byte counts are cast to int for setProgress, with the indeterminate flag
                        // off.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();

                        // Updates the notification already shown by startForeground, using the
                        // same id.
                        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.quadarex.lagucakmad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only downloads of the current file or still pending ones give back a
                        // count, so results for URIs that were never counted leave activeDownloads
                        // alone.
                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            } else if ("com.quadarex.lagucakmad.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        // The ERROR status is set before the error broadcast, so status listeners
                        // hear of it first.
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty downloader message is forwarded as EXTRA_ERROR_MESSAGE;
                        // otherwise a plain error with an empty EXTRA_FILE is sent.
                        if ((message != null) && (message.length() > 0)) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Each result removes the URI from pending and drops the active count if it was
     * still pending; SAVED also sends the autoplay intent when asked and broadcasts DOWNLOADED
     * either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.quadarex.lagucakmad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        decrementActiveDownloads();
                    } else {
                        // When FileDownloaderReceiver has already counted this download down, only
                        // the broadcast is sent.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.quadarex.lagucakmad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.quadarex.lagucakmad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Receives {@link AudioCacheSaver} broadcast results.
     * On a successful save, records the save timestamp and broadcasts {@link #BROADCAST_SAVED};
     * after any result, triggers a pending load deferred while saving was in progress.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.quadarex.lagucakmad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than the one being saved are ignored; since
                // savingFilename holds a single name, starting a save of another file first causes
                // the earlier file's result to be ignored here.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The save time is when the save started, so a change made during the save
                    // is saved again later.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing savingFilename lets the next startSaving for this name proceed.
                    savingFilename = "";
                    // Each outcome of the save clears the save guard and then starts a load that
                    // was waiting in pendingLoadFilename.
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.quadarex.lagucakmad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.quadarex.lagucakmad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives {@link AudioCacheLoader} broadcast results.
     * When the current cache file has been loaded, selects it as the current cache and broadcasts
     * {@link #BROADCAST_LOADED}.
     * Handles merge-and-delete: the loaded cache absorbs the current one and becomes current,
     * its file is deleted and marked as not found, and it is unregistered.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.length() > 0)) {
                    // Merge-and-delete results come from mergeAndDeleteFile and apply to any file
                    // except the current one; plain results apply only to the current file.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if ((filename.length() > 0) && (filename.equals(currentFilename) == false)) {
                            // The loaded map is looked up in the static registry; if none is
                            // registered under the name, the result is dropped.
                            final AudioCacheMap cache = getCache(filename);

                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = broadcastStatusListener;
                                    // The current items are merged into the loaded map, which then
                                    // replaces currentCache and is registered under
                                    // currentFilename, so the current name now points to the
                                    // combined map. With an empty currentFilename, registerCache
                                    // does nothing.
                                    if ((cache != currentCache) && (currentCache != null)) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory, where the merged file is removed in the background.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // the result is not reported
                                        }
                                    }).execute(path);
                                }
                                // Flagging the name makes later mergeAndDeleteFile calls skip it,
                                // and removing it from the registry drops the merged-away entry.
                                markFileNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (caches != null)) {
                                    caches.remove(filename);
                                }
                                // Marks the combined map as unsaved so the next saveIfChanged
                                // writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map now registered under the current name and, when it
                        // differs from currentCache, merges in the items added while the load ran.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clears the load guard so a later startLoading of this name runs again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load tracked by loadingFilename is reported as cancelled.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A merge source that does not exist is flagged so it is not requested again; no
                // error is broadcast for it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.quadarex.lagucakmad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors of merge requests are not reported and leave the guard alone; errors of
                // the tracked load broadcast an error and clear it.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == false) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}

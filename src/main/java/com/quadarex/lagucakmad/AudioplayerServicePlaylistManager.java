/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through in-process local broadcasts. Load, expand and save requests go through onHandleIntent
 * one at a time, while cancel intents are caught in onStartCommand on the main thread so they can
 * flag the running loader or expander before the queue reaches them. Every status change goes both
 * to a volatile field and to private shared preferences, which the static helpers read so other
 * components can check progress without an instance. A static currentPlaylist holds the last
 * playlist loaded, expanded or set; expanding and the plain save action both read it, so one of
 * those must happen first.
 */
package com.quadarex.lagucakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerServicePlaylistManager extends IntentService {

    /**
     * Mirrors the last setStatus call; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS. Volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; the main thread marks it cancelled through
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Assigned only while expanding and kept afterwards, so the load path's cancellation check
     * also sees whatever the last expand left here.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never reset in this class, so any load or expand handled later by
     * the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Actions and broadcast names share this prefix, which getActionPrefix exposes so receivers
     * can match on it.
     */
    private static final String ACTION_BASE = "com.quadarex.lagucakmad.Audioplayer_1582258342_e61de1ff03.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions.
     */
    private static final String EXTRA_BASE = "com.quadarex.lagucakmad.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 1 * 24 * 60 * 60 * 1000; // One day

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The playlist last loaded, expanded or set
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Sets the max age to 0, so loads started through this intent accept the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, AudioplayerServicePlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so callers need only a context, not the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The preferences name must match putStatus, and
     * the stored string goes to valueOf, so it must be the exact name of a PlaylistStatus
     * constant, as putStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.quadarex.lagucakmad.Audioplayer_1582258342_e61de1ff03.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist is shared by every service instance and outlives onDestroy for as
     * long as the process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        AudioplayerServicePlaylistManager.currentPlaylist = playlist;
    }

    public AudioplayerServicePlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1582258342_e61de1ff03_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so it exists before the first onHandleIntent call sends a broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; the loader is marked cancelled only while not
        // saving, whereas a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = null;
                if (intent.hasExtra(EXTRA_FILENAME)) {
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                }

                // Falls back to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty name sets ERROR_LOADING and broadcasts an error carrying that
                // name, if any.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation may come from the flag, from the loader, or from an expander
                    // left by an earlier expand.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                AudioplayerServicePlaylistManager.currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries what loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, FRESH when getPlaylist returned null, or LOADING when
                            // the loader reported failure without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;

                Playlist playlist = null;

                // Snapshot of the shared playlist; its id is echoed in error broadcasts, and with
                // no playlist the request ends as ERROR_EXPANDING with neither file name nor id.
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    playlistId = templatePlaylist.id;

                    // Each id stays 0 when its extra is absent; getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist, and 0 is never a
                    // valid resource id, so all four extras are effectively required.
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;

                    if (intent.hasExtra(EXTRA_FILES_RES_ID)) {
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    }
                    if (intent.hasExtra(EXTRA_TITLES_RES_ID)) {
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    }
                    if (intent.hasExtra(EXTRA_DESCRIPTIONS_RES_ID)) {
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    }
                    if (intent.hasExtra(EXTRA_TRACK_TYPES_RES_ID)) {
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    }

                    String saveFileName = null;
                    if (intent.hasExtra(EXTRA_FILENAME)) {
                        saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    }
                    boolean saveAfterExpanding = false;
                    // Needs the extra set to true and a non-empty name; a null name still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFileName) && intent.hasExtra(EXTRA_SAVE_AFTER_EXPANDING)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            saveAfterExpanding = true;
                        }
                    }

                    // A cancel that arrived before expansion started ends the request here, with
                    // CANCELLED_EXPANDING and the template's id.
                    if (!cancelled) {
                        if (templatePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand can cancel it while tracks
                                // are being built; template metadata is copied, and tracks come
                                // only from the four resource arrays.
                                expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                                if (expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    expander.description = templatePlaylist.description;
                                    expander.artwork = templatePlaylist.artwork;
                                    expander.author = templatePlaylist.author;
                                    expander.trackOrder = templatePlaylist.trackOrder;

                                    playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Catches a cancel that arrived while build was running.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service hears about the new playlist before any broadcast
                            // receiver does.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                AudioplayerServicePlaylistManager.currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Runs on the same worker thread after the EXPANDED broadcast, moving
                            // status to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; if none is set, or the name is missing or empty,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist saveList = currentPlaylist;
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveList, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still running. Cancel intents still go to super and reach onHandleIntent
     * as a no-op. stopSelf without a start id stops the service regardless of queued requests,
     * which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader goes into the field before load starts so a cancel can reach it mid-load. The
     * time is taken before loading, so age is measured from when the request began: a file stamped
     * 1,000 ms earlier is FRESH under the default 86,400,000 ms limit but STALE under a 500 ms
     * limit.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, fileName);
                // A cancelled or failed load returns null and leaves status at LOADING for the
                // caller to interpret.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the check is disabled.
                    long fileAge = now - loader.timestamp;
                    // A max age of zero or less disables the staleness check
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        // FRESH is set even if getPlaylist returns null, in which case the caller
                        // broadcasts NOT_LOADED with status FRESH.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told about the result even when it is null.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Replaces the loader field with one wrapping the playlist to save; onDestroy leaves it alone
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist saveList, String saveFileName) {
        if (saveList == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(saveList);
            if (loader == null) {
                return;
            }

            try {
                // SAVED and the saved broadcast follow only if save returns without throwing.
                loader.save(this, saveFileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(saveFileName);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        }
    }

    /**
     * Takes EXTRA_STATUS from the field, so each caller sets the status first; file name and id
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String saveFileName) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

        saveIntent.putExtra(EXTRA_FILENAME, saveFileName);

        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Updates the field before the preferences so broadcasts sent right after see the same value
     * that readStatus will return.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * commit writes synchronously, so the status is readable through readStatus as soon as this
     * returns; the preferences name must match the one in readStatus.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.quadarex.lagucakmad.Audioplayer_1582258342_e61de1ff03.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}

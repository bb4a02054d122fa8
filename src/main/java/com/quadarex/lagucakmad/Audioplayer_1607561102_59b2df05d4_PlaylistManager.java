/*
 * Runs playlist jobs one at a time on the IntentService worker thread. It loads a playlist file,
 * expands the currently loaded playlist with tracks from string-array resources, and saves a
 * playlist to a file. Results go out as local broadcasts that carry only a filename, an id or a
 * status, while the playlist itself sits in a static field that receivers read through
 * getLoadedPlaylist. Each stage change goes through setStatus, which also writes the status to
 * private shared preferences so the static helpers such as isLoading can query it from any
 * context. A CANCEL intent is handled in onStartCommand before it is queued, so it can flag a job
 * that is already running.
 */
package com.quadarex.lagucakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607561102_59b2df05d4_PlaylistManager extends IntentService {
        /**
         * Action strings; the CANCEL action is acted on in onStartCommand, and the other three are
         * dispatched in onHandleIntent.
         */
        private static final String ACTION_CANCEL =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.action.CANCEL";
        private static final String ACTION_EXPAND =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.action.EXPAND";
        private static final String ACTION_LOAD =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.action.LOAD";
        private static final String ACTION_SAVE =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.action.SAVE";
        /**
         * Local broadcast actions that tell receivers how a job ended; the error broadcast always
         * carries the status name.
         */
        private static final String BROADCAST_ERROR =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.broadcast.ERROR";
        private static final String BROADCAST_PLAYLIST_EXPANDED =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.broadcast" +
                        ".PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_LOADED =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.broadcast" +
                        ".PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.broadcast" +
                        ".PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_SAVED =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4.PlaylistManager.broadcast" +
                        ".PLAYLIST_SAVED";
        /**
         * Extra keys; these use a shorter prefix than the action and broadcast strings, so senders
         * and receivers must use these constants, not a derived prefix.
         */
        private static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.quadarex.lagucakmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_FILENAME =
                "com.quadarex.lagucakmad.PlaylistManager.extra.FILENAME";
        private static final String EXTRA_FILES_RES_ID =
                "com.quadarex.lagucakmad.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_MAX_AGE =
                "com.quadarex.lagucakmad.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_PLAYLIST_ID =
                "com.quadarex.lagucakmad.PlaylistManager.extra.PLAYLIST_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.quadarex.lagucakmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        private static final String EXTRA_STATUS =
                "com.quadarex.lagucakmad.PlaylistManager.extra.STATUS";
        private static final String EXTRA_TITLES_RES_ID =
                "com.quadarex.lagucakmad.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.quadarex.lagucakmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static private final String PACKAGE_NAME =
                "com.quadarex.lagucakmad.Audioplayer_1607561102_59b2df05d4";
        static private final String PACKAGE_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
        /**
         * Shared-preferences file that holds the last status, so it outlives this service
         * instance.
         */
        static private final String PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";
        static private final String PREF_STATUS = "STATUS";
        /**
         * Static and shared by every instance: LOAD and EXPAND replace it, and EXPAND and SAVE
         * read it, so an EXPAND or SAVE only works after a playlist has been loaded or set with
         * setLoadedPlaylist.
         */
        private static Playlist loadedPlaylist = null;
        private LocalBroadcastManager broadcastManager;
        /**
         * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it
         * on the worker thread; nothing here resets it, so it stays set for the rest of this
         * instance's life.
         */
        private volatile boolean cancelled;
        /**
         * Volatile for the same reason; onStartCommand and onDestroy reach into whichever loader
         * or expander the worker thread last created.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        public Audioplayer_1607561102_59b2df05d4_PlaylistManager() {
            super("Audioplayer_1607561102_59b2df05d4_PlaylistManager");
        }

        // ------------------------------------------------------------------------------
        // Creation of intents (outside)
        // ------------------------------------------------------------------------------
        static Intent createLoadIntent(Context context, String filename) {
            // An explicit component plus the action makes this intent start only this service, and
            // onHandleIntent dispatches on the action.
            Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607561102_59b2df05d4_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // A max age of 0 makes loadPlaylist accept the file whatever its timestamp, overriding
            // the default age limit used when the extra is absent.
            intent.putExtra(EXTRA_MAX_AGE, 0L);
            return intent;
        }

        // ------------------------------------------------------------------------------
        // Status persistence
        // ------------------------------------------------------------------------------
        static PlaylistStatus readStatus(ContextWrapper context) {
            // Returns UNKNOWN when nothing was stored yet; otherwise it returns the enum whose
            // name setStatus last wrote.
            PlaylistStatus res = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context
                    .MODE_PRIVATE);
            if (prefs != null && prefs.contains(PREF_STATUS)) {
                String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf needs the exact constant name, which saveStatus writes through
                // status.name().
                res = PlaylistStatus.valueOf(status);
            }
            return res;
        }

        // ------------------------------------------------------------------------------
        // Accessors
        // ------------------------------------------------------------------------------
        public static String getPackagePrefix() {
            return PACKAGE_PREFIX;
        }

        /**
         * Lets other code install the playlist that a later EXPAND or SAVE request will use.
         */
        static void setLoadedPlaylist(Playlist playlist) {
            loadedPlaylist = playlist;
        }

        // ------------------------------------------------------------------------------
        // Local playlist broadcasters
        // ------------------------------------------------------------------------------
        private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast goes out, so a receiver calling
                // getLoadedPlaylist already sees this playlist.
                Audioplayer_1607561102_59b2df05d4_PlaylistManager.loadedPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }

        private void broadcastPlaylistSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }

        private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers which stage failed or was cancelled, for example
            // ERROR_SAVING or CANCELLED_LOADING.
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
        }

        static Playlist getLoadedPlaylist() {
            return loadedPlaylist;
        }

        private void broadcastPlaylistNotLoaded(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }

        static boolean isExpanding(ContextWrapper context) {
            // Reads the persisted status, so it reflects the last job even when no service
            // instance is running.
            return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoading(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            // EXPANDING counts as loading too, because both leave the loaded playlist about to
            // change.
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        // ------------------------------------------------------------------------------
        // Playlist management
        // ------------------------------------------------------------------------------
        private Playlist loadPlaylist(String filename, long maxAge) {
            // Returns null unless the file loads, is not cancelled, has not failed and is young
            // enough; NOT_FOUND, ERROR_LOADING or STALE record why.
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                try {
                    // The time is taken before load, so age is measured from when the request
                    // began rather than when reading finished.
                    long now = System.currentTimeMillis();
                    loader.load(this, filename);
                    // A cancelled or failed load sets no new status here, leaving it at LOADING,
                    // and returns null; onHandleIntent then reports a cancellation or a not-loaded
                    // result.
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // maxAge of 0 or less accepts any age. Otherwise the age must lie between
                        // 0 and maxAge: with maxAge 1000, a timestamp 500 ms old is FRESH, one
                        // 2000 ms old is STALE, and one in the future gives a negative age and is
                        // STALE.
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // Hand the loaded playlist to the audio service
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                } catch (FileNotFoundException exception) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
        }

        private void savePlaylist(Playlist playlist, String filename) {
            boolean saved = false;
            // A null playlist, a null filename or an empty filename skips saving and falls through
            // to the error path below.
            if (playlist != null && (filename != null && !"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared loader field, so onStartCommand can mark it cancelled;
                // onDestroy leaves it alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // Covers every way the save did not complete, including an IOException, with one
            // ERROR_SAVING status and error broadcast.
            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

        private void saveStatus(String key, PlaylistStatus status) {
            SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(key, status.name());
                    // commit writes synchronously, so readStatus called right after sees the new
                    // value.
                    editor.commit();
                }
            }
        }

        private void setStatus(PlaylistStatus status) {
            // The in-memory copy feeds the status extra of the broadcasts; the persisted copy
            // feeds the static query helpers.
            this.status = status;
            saveStatus(PREF_STATUS, status);
        }

        // ------------------------------------------------------------------------------
        // Service life cycle
        // ------------------------------------------------------------------------------
        @Override
        public void onCreate() {
            super.onCreate();
            // Set here because every broadcast helper uses it, and it must exist before
            // onHandleIntent runs.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // While saving, the loader is left untouched; in any other state a pending or running
            // loader is marked CANCELLED, and the expander is cancelled in every state.
            if (status != PlaylistStatus.SAVING) {
                if (loader != null) {
                    if (loader.isPending() || loader.isRunning()) {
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
            // IntentService calls this on its worker thread, one queued intent at a time, so the
            // shared loader and expander fields belong to the current job.
            Playlist playlist;
            boolean success = false;

            if (intent != null) {
                String action = intent.getAction();

                if (ACTION_LOAD.equals(action)) {
                        /* ------------
                         * Load a playlist and broadcast it
                         * ------------ */
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The default applies only when the extra is missing; createLoadIntent always
                    // puts 0, which disables the age check.
                    long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        playlist = loadPlaylist(filename, maxAge);
                        // The check runs after loadPlaylist returns, so a cancel from
                        // onStartCommand or a cancelled loader wins over any playlist that was
                        // produced.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                                expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                        /* ------------
                         * Expand a playlist and broadcast it
                         * ------------ */
                    String playlistId;
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the static playlist, not on data in the intent, so it
                    // fails with ERROR_EXPANDING when nothing has been loaded.
                    Playlist inputPlaylist = getLoadedPlaylist();
                    Resources res;
                    Playlist outputPlaylist = null;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String filename;
                    boolean saveAfterExpanding;

                    if (inputPlaylist != null) {
                        playlistId = inputPlaylist.id;
                        // Each resource id defaults to 0 when absent; the four arrays are read as
                        // parallel inputs to addTracks.
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving is requested only when the flag is set and the filename is not
                        // empty; a null filename passes this test, and savePlaylist then reports
                        // ERROR_SAVING.
                        saveAfterExpanding = !"".equals
                                (filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }

                    // A cancel that arrived earlier skips the expansion and ends the request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null && (res = getResources()) != null) {
                        if ((expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                inputPlaylist.title)) != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] tracktypes = res.getStringArray(trackTypesResId);
                            // The new playlist keeps the input's id, title, description, language,
                            // category and artwork, and only its tracks come from the resource
                            // arrays.
                            expander.description = inputPlaylist.description;
                            expander.language = inputPlaylist.language;
                            expander.category = inputPlaylist.category;
                            expander.artwork = inputPlaylist.artwork;
                            outputPlaylist = expander.addTracks(files, titles, descriptions, tracktypes)
                                    .build();
                        }
                    }
                    // A cancel that reaches the expander while addTracks runs is reported here
                    // instead of as a success or a plain error.
                    if (expander != null && expander.isCancelled()) {
                        // expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (outputPlaylist != null) {
                        /*
                         * Pass the playlist to the audio service
                         */
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist before the broadcast, so
                        // receivers react after playback has it.
                        AudioService.onPlaylistExpanded(outputPlaylist);

                        /*
                         * Broadcast the new playlist
                         */
                        if (outputPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so a later SAVE without a new LOAD
                            // writes this expanded version.
                            Audioplayer_1607561102_59b2df05d4_PlaylistManager.loadedPlaylist =
                                    outputPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING and sends its own broadcast; success stays true even if
                        // saving fails.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                        success = true;
                    }
                    // Reached when resources were missing or build produced nothing, so the
                    // expansion is reported as ERROR_EXPANDING.
                    if (!success) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                        /* ------------
                         * Save a playlist
                         * ------------ */
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whatever playlist the last LOAD, EXPAND or setLoadedPlaylist left in
                    // the static field.
                    playlist = getLoadedPlaylist();
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // No op: cancelling is handled in onStartCommand
                }

            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // This runs on the main thread before the intent is queued, which is the only way a
            // cancel can reach a job the worker thread is already running.
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                        /* ------------
                         * Cancel an execution
                         * ------------ */
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // stopSelf ends the service once its queue drains; the CANCEL intent is still
                    // passed to super and queued, and onHandleIntent ignores it.
                    stopSelf();
                }
            }
            return super.onStartCommand(intent, flags, startId);
        }

}

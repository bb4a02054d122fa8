/*
 * Shows the playlist's tracks in a two-column grid and drives the playlist, cache and playback
 * services from it. At creation it listens for the playlist manager's local broadcasts, starts and
 * binds the cache service, and asks for the playlist file to be loaded. A loaded or expanded
 * playlist fills the grid, while a failed load makes it build the playlist from resource arrays. A
 * tap starts AudioService with the track's URL and the cache name, and a long press opens a menu
 * whose cache actions go through the bound CacheController. Track info is gathered in two steps on
 * a worker thread, and the helper classes at the end fill the shared trackInfo fields and post
 * dialogs back on the UI thread.
 */
package com.quadarex.lagucakmad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. Tapping a track plays it; its menu asks for
 * its info, downloads it, cancels its download or deletes its downloaded file.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The same file name is given to the playlist manager to load from and to save an expanded
     * playlist to.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String PLAYLIST_ID = "songs";
    /**
     * The name of the cache that the cache service switches to. It is also passed to AudioService,
     * so playback and track info look in the same map.
     */
    static final String CACHE_FILENAME = "audio_cache";
    private static final int GRID_COLUMNS = 2;
    /**
     * These ids tie showDialog, onCreateDialog and removeDialog together.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;
    private static final int MENU_SETTINGS = Menu.FIRST;

    /**
     * Backs the adapter. showPlaylist replaces its contents as a whole and then tells the adapter.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    RecyclerView trackGrid;
    /** The cache service, once bound. */
    CacheController cacheController;
    private LocalBroadcastManager broadcastManager;

    /** The track last played or asked about. */
    AudioItem currentTrack;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoPath;
    /** Whether the track info has been had and shown. */
    boolean trackInfoRequested;
    /** Why the track info could not be had. */
    String trackLoadError;
    /** What the track-info dialog shows. */
    String trackInfoText = "";
    private AlertDialog trackInfoDialog;

    /**
     * Until the service connects, and again after a disconnect, cacheController is null;
     * showTrackMenu checks for this before any cache action.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service returns a ServiceBinder; any other binder would throw
            // ClassCastException here.
            cacheController = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheController.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Both a fresh load and an expansion are shown from the manager's current
                // playlist, not from the broadcast's extras.
                showPlaylist(Audioplayer_1582257182_75d0d62369_PlaylistManager.getCurrentPlaylist());
            } else if (Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)
                    || PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_STATUS))) {
                // Any action whose status extra is ERROR_LOADING also lands here, which is how a
                // BROADCAST_ERROR can lead to expanding.
                expandPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackGrid = findViewById(R.id.track_grid);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        trackGrid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

        filter.addAction(Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);

        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy until it stops itself.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1582257182_75d0d62369_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStop() {
        // A save request goes out each time the screen stops, with EXTRA_ONLY_IF_CHANGED set to
        // true.
        startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver is dropped first so that no playlist broadcast reaches a screen that is
        // being torn down.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Builds the playlist from the shipped arrays, and saves it. */
    private void expandPlaylist() {
        // A new playlist with PLAYLIST_ID and the title string becomes current before the expand
        // request is started; the four array ids and the save flag travel as extras.
        Audioplayer_1582257182_75d0d62369_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.playlist_title)));
        startService(new Intent(Audioplayer_1582257182_75d0d62369_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1582257182_75d0d62369_PlaylistManager.class)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the grid empty.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The same intent serves a tap and, wrapped in a PendingIntent, the menu's third action.
     */
    private Intent createPlayIntent(AudioItem item) {
        return new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, item.path)
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, CACHE_FILENAME)
                .putExtra(AudioService.EXTRA_TITLE, item.title);
    }

    void play(AudioItem item) {
        // The title changes before the service is started, so it shows the track even if playback
        // then fails.
        currentTrack = item;
        onCurrentTrackChanged();
        startService(createPlayIntent(item));
    }

    void showTrackMenu(final AudioItem item) {
        new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 fetches track info and works without the cache service; every other
                // index needs cacheController and does nothing while it is unbound.
                if (which == 0) {
                    requestTrackInfo(item);
                } else if (cacheController == null) {
                    return;
                } else if (which == 1) {
                    cacheController.downloadFile(item.path);
                } else if (which == 2) {
                    // The path's hash is the request code, so each track gets its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when it is made
                    // again.
                    cacheController.enqueueDownload(item.path, false, true, PendingIntent.getService(AudioplayerActivity.this,
                            item.path.hashCode(), createPlayIntent(item), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                } else if (which == 3) {
                    cacheController.cancelDownload(item.path);
                } else {
                    cacheController.deleteFile(item.path);
                }
            }
        }).show();
    }

    /**
     * Shows dialog 3 while the track's info is had (step one) and its tags read (step two), off the
     * main thread; dialog 2 then shows them.
     */
    void requestTrackInfo(final AudioItem item) {
        currentTrack = item;
        // The previous error is cleared before a new request can store one.
        trackLoadError = null;
        showDialog(DIALOG_LOADING);

        final TrackCallbacks.LoadCallback callback = newTrackInfoCallback(item);
        final Runnable failure = newTrackInfoFailure();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a failure in step one reaches this runnable; step two handles its own
                // errors in readTrackTags.
                if (!loadTrackInfo(item, callback)) {
                    runOnUiThread(failure);
                }
            }
        }).start();
    }

    /** Step one: where the track's audio is. Returns whether it could be had. */
    private boolean loadTrackInfo(AudioItem item, TrackCallbacks.LoadCallback callback) {
        // This is either a downloaded file path or the track's URL, as chosen by
        // AudioService.getSource.
        final String source = AudioService.getSource(CACHE_FILENAME, item.path);

        if ((source == null) || (source.length() == 0)) {
            callback.onLoadError(getString(R.string.track_has_no_source), TrackCallbacks.ERROR_NO_SOURCE);
            return false;
        }
        if (!new File(source).isAbsolute() && !NetworkUtils.isAvailable()) {
            callback.onLoadError(getString(R.string.no_network), TrackCallbacks.ERROR_OFFLINE);
            return false;
        }
        // onInfoLoaded runs readTrackTags on this same worker thread before true is returned.
        callback.onInfoLoaded(new TrackInfo(source));
        return true;
    }

    static void onTrackInfoLoaded(AudioplayerActivity activity, AudioItem item, TrackInfo info) {
        activity.readTrackTags(item, info);
    }

    /** Step two: the track's tags; the fallback runs when they can't be read. */
    private void readTrackTags(AudioItem item, TrackInfo info) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // A local file is opened by path; a URL goes through the overload that takes request
            // headers, here an empty map.
            if (new File(info.source).isAbsolute()) {
                retriever.setDataSource(info.source);
            } else {
                retriever.setDataSource(info.source, new HashMap<String, String>());
            }
            final TrackMetadata metadata = new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // The listener is made on the worker thread but only called on the UI thread.
            final TrackDialogListener listener = newTrackTagsListener(item);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfoLoaded(metadata);
                }
            });
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException for a source it can't open, and then the
            // title and path are shown without tags.
            runOnUiThread(newTrackInfoFallback(item));
        } finally {
            try {
                // The retriever is released on every path, including after the fallback has been
                // posted.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    /**
     * Both steps build their handlers through these four methods and talk to them only through the
     * interfaces.
     */
    TrackCallbacks.LoadCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    TrackDialogListener newTrackTagsListener(AudioItem item) {
        return new TrackTagsListener(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    Runnable newTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    void onCurrentTrackChanged() {
        // With no current track, the window shows the app name.
        setTitle((currentTrack != null) ? currentTrack.title : getString(R.string.app_name));
    }

    void updateTrackInfoView() {
        // The dialog lines follow this order: title, artist, album, year, comment, path.
        showTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoPath);
    }

    /** Puts the values that are not empty, a line each, into the track-info dialog. */
    final void showTrackInfoText(String... values) {
        StringBuilder text = new StringBuilder();

        for (String value : values) {
            if ((value != null) && (value.length() > 0)) {
                // Example: ("Song", "", null, "1999", "", "/a.mp3") gives "Song\n1999\n/a.mp3",
                // with no blank lines and no trailing newline.
                text.append((text.length() > 0) ? "\n" : "").append(value);
            }
        }
        // The text is kept so that a dialog created later starts with it, and an existing dialog
        // is updated in place.
        trackInfoText = text.toString();
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    void showOptionsMenu() {
        openOptionsMenu();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // onCreateDialog runs once per id until removeDialog is called. The info dialog is
            // kept in a field so later text changes reach it, while the loading dialog is removed
            // after each request and so is made fresh every time.
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        } else if (id == DIALOG_LOADING) {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Each cell's listeners capture the item at bind time, so a rebind after showPlaylist
            // points them at the new track.
            final AudioItem item = tracks.get(position);

            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackMenu(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
        }
    }

    static final class TrackInfoCallback implements TrackCallbacks.LoadCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoCallback(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(final TrackInfo info) {
            // This runs on the worker thread, so step two follows straight on without going
            // through the UI thread.
            AudioplayerActivity.onTrackInfoLoaded(activity, item, info);
        }

        @Override
        public final void onLoadError(final String message, final int code) {
            // Only these error codes keep their message
            if (code == TrackCallbacks.ERROR_OFFLINE || code == TrackCallbacks.ERROR_NO_SOURCE) {
                // The message is only stored here; the user is told by TrackInfoFailure, which
                // runs whenever step one returns false.
                activity.trackLoadError = message;
            }
        }
    }

    static final class TrackTagsListener implements TrackDialogListener {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackTagsListener(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackMetadata metadata) {
            // This runs on the UI thread, so the dialogs and fields can be touched directly.
            activity.removeDialog(DIALOG_LOADING);
            activity.onCurrentTrackChanged();
            activity.trackInfoTitle = item.title;
            // Tags that are missing or null become empty strings and drop out of the text, and the
            // comment is always empty.
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoComment = "";
            activity.trackInfoPath = item.path;
            activity.updateTrackInfoView();
            // Set after the fields are filled so code checking trackInfoRequested sees complete data.
            activity.trackInfoRequested = true;
            // The options menu opens before the info dialog is shown.
            activity.showOptionsMenu();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoFallback(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike TrackTagsListener, this opens the options menu before the fields are filled,
            // and every tag is left empty.
            activity.removeDialog(DIALOG_LOADING);
            activity.onCurrentTrackChanged();
            activity.showOptionsMenu();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoComment = "";
            activity.trackInfoPath = item.path;
            activity.updateTrackInfoView();
            activity.trackInfoRequested = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity activity;

        TrackInfoFailure(final AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // trackInfoRequested and the trackInfo fields are left as the previous request set
            // them.
            activity.removeDialog(DIALOG_LOADING);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

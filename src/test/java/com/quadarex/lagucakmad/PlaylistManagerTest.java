/*
 * Robolectric tests that drive the playlist manager service with intents and check three things:
 * the broadcasts it answers with, the status it reports and the playlist it holds as current.
 * setUp gives each test a fresh Host and a list that collects the five playlist broadcasts in the
 * order they arrive. ask starts the service, runs the host until one more broadcast has been
 * collected, and returns that broadcast. expandIntent fills a current "songs" playlist from
 * resource arrays and saves it to FILENAME, and the load tests then read that file back. The last
 * test goes on from the saved playlist to the audio service, with a cache entry that marks the
 * first track as downloaded.
 */
package com.quadarex.lagucakmad;

import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The expand saves under this name and the loads read under it, so a load finds exactly what
     * the expand wrote.
     */
    private static final String FILENAME = "test_playlist.json";

    private Host host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new Host();
        // The tests read answers by index (0 for EXPANDED, 1 for SAVED), so they rely on this list
        // starting empty in each test.
        broadcasts = host.record(Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audioplayer_1582257182_75d0d62369_PlaylistManager.BROADCAST_ERROR);
    }

    /** Sends {@code intent} to the manager and returns its answer. */
    private Intent ask(Intent intent) {
        // The size is taken before the intent is sent, so the first broadcast added after it is
        // the one returned, whatever arrived earlier.
        int answers = broadcasts.size();

        host.app.startService(intent);
        host.runUntil(() -> broadcasts.size() > answers);
        return broadcasts.get(answers);
    }

    private static String action(String name) {
        return Audioplayer_1582257182_75d0d62369_PlaylistManager.getActionPrefix() + name;
    }

    private Intent expandIntent() {
        // The expand works on the playlist set as current here; the first test later reads its
        // tracks back through getCurrentPlaylist, and the last test expects its title "Songs" in
        // the notification.
        Audioplayer_1582257182_75d0d62369_PlaylistManager.setCurrentPlaylist(new Playlist("songs", "Songs"));
        // With EXTRA_SAVE_AFTER_EXPANDING set to true, the service follows PLAYLIST_EXPANDED with
        // a second broadcast, PLAYLIST_SAVED, as the first test checks.
        return new Intent(Audioplayer_1582257182_75d0d62369_PlaylistManager.ACTION_EXPAND, null, host.app, Audioplayer_1582257182_75d0d62369_PlaylistManager.class)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_FILENAME, FILENAME)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void expandAndSave() {
        ask(expandIntent());
        // ask returns as soon as the EXPANDED answer arrives, and the SAVED broadcast comes after
        // it. Starting from an empty list, a size of 2 means both have arrived.
        host.runUntil(() -> broadcasts.size() == 2);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();

        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void expandBuildsTheShippedTracksAndSavesThem() {
        expandAndSave();
        assertEquals(action("broadcast.PLAYLIST_EXPANDED"), broadcasts.get(0).getAction());
        assertEquals(action("broadcast.PLAYLIST_SAVED"), broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1582257182_75d0d62369_PlaylistManager.getStatus(host.app));

        Playlist playlist = Audioplayer_1582257182_75d0d62369_PlaylistManager.getCurrentPlaylist();

        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)), titles(playlist));
        // The first entry of the shipped file array becomes the track path; the last test uses
        // this same URL as the cache key.
        assertEquals("http://songs.invalid/audio/morning-song.mp3", playlist.tracks.get(0).path);
    }

    @Test
    public void loadGivesTheSavedTracks() {
        expandAndSave();
        // Clearing the current playlist means the titles checked after loading can only have come
        // from the saved file.
        Audioplayer_1582257182_75d0d62369_PlaylistManager.setCurrentPlaylist(null);

        Intent answer = ask(Audioplayer_1582257182_75d0d62369_PlaylistManager.createLoadIntent(host.app, FILENAME));

        assertEquals(action("broadcast.PLAYLIST_LOADED"), answer.getAction());
        assertEquals("songs", answer.getStringExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_PLAYLIST_ID));
        // A successful load reports FRESH, whereas the save just before it had left the status at
        // SAVED.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582257182_75d0d62369_PlaylistManager.getStatus(host.app));
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)),
                titles(Audioplayer_1582257182_75d0d62369_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        expandAndSave();
        // The file is at least 10 ms old when loaded, which is more than the 5 ms maximum age
        // below, so the load answers NOT_LOADED with STALE.
        Thread.sleep(10);

        Intent stale = ask(Audioplayer_1582257182_75d0d62369_PlaylistManager.createLoadIntent(host.app, FILENAME)
                .putExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L));

        assertEquals(action("broadcast.PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_STATUS));

        // Nothing ever writes missing.json. The action is the same PLAYLIST_NOT_LOADED as for a
        // stale file, so only the EXTRA_STATUS value tells the two cases apart.
        Intent missing = ask(Audioplayer_1582257182_75d0d62369_PlaylistManager.createLoadIntent(host.app, "missing.json"));

        assertEquals(action("broadcast.PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelStopsTheWorkThatFollows() {
        // The cancel is sent without waiting for an answer; the load after it must then be
        // answered with ERROR and CANCELLED_LOADING instead of a load result.
        host.app.startService(new Intent(Audioplayer_1582257182_75d0d62369_PlaylistManager.ACTION_CANCEL, null, host.app, Audioplayer_1582257182_75d0d62369_PlaylistManager.class));
        Intent answer = ask(Audioplayer_1582257182_75d0d62369_PlaylistManager.createLoadIntent(host.app, FILENAME));

        assertEquals(action("broadcast.ERROR"), answer.getAction());
        assertEquals("CANCELLED_LOADING", answer.getStringExtra(Audioplayer_1582257182_75d0d62369_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1582257182_75d0d62369_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void playingADownloadedTrackPlaysItsFileUnderThePlaylistHandedOn() {
        String url = "http://songs.invalid/audio/morning-song.mp3";
        AudioCacheMap cache = new AudioCacheMap(8, null);

        expandAndSave();
        // Mapping the URL to a local path and marking it loaded is what makes the audio service
        // play /music/morning-song.mp3, as the first assertion below checks.
        cache.setItemPath(url, "/music/morning-song.mp3");
        cache.setItemLoaded(url, true);
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILENAME, cache);
        // Robolectric's ShadowMediaPlayer rejects a data source that has no registered media info;
        // this entry gives the file a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/morning-song.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));

        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, AudioplayerActivity.CACHE_FILENAME)
                .putExtra(AudioService.EXTRA_TITLE, "Morning Song"));
        host.startServices();
        AudioService service = host.service(AudioService.class);

        assertEquals(DataSource.toDataSource("/music/morning-song.mp3"), shadowOf(service.player).getDataSource());
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // The notification text is the playlist title "Songs" from expandIntent, not the track
        // title "Morning Song" passed in the play intent. This shows the service takes it from the
        // playlist the manager holds.
        assertEquals("Songs", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}

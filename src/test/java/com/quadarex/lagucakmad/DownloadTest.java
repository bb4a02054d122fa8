/*
 * Checks AudioCacheService downloads against a local TestServer. It covers a download started from
 * the track menu that then autoplays, cancelling a queued download and a running one, deleting a
 * file, a delete that is still reported after the service is destroyed, refused downloads, a
 * repeat download served from the cache, and an item dropped past a map's capacity. The download
 * helper starts a download and waits until the URL is no longer pending. lastBroadcast picks the
 * latest recorded intent of an action. The server is stopped after each test.
 */
package com.quadarex.lagucakmad;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private TestServer server;
    private Host host;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new Host();
        service = host.cacheService;
        broadcasts = host.record(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The whole list is walked so that the latest match wins. It returns null when no broadcast of
     * that action arrived.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;

        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String download(String path) {
        String url = server.url(path);

        // downloadFile must accept the URL. The wait keeps starting services and pumping the
        // looper until the item stops being pending, whether it ended downloaded or in error.
        assertTrue(service.downloadFile(url));
        host.runUntil(() -> !service.isPending(url));
        return url;
    }

    @Test
    public void downloadAndPlayFromTheTrackMenu() throws Exception {
        String url = server.url("/song.mp3");
        // The one-track playlist is saved under the activity's playlist file before the activity
        // is built, so the grid shows this track.
        Playlist playlist = new Playlist("test", "Test");

        playlist.tracks.add(new AudioItem(url, "Song", "", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(host.app, AudioplayerActivity.PLAYLIST_FILENAME);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();

        // Waits for both the single grid item and the cache controller before the long click opens
        // the track menu.
        host.runUntil(() -> activity.trackGrid.getChildCount() == 1 && activity.cacheController != null);
        activity.trackGrid.getChildAt(0).performLongClick();
        // Item index 2 of the track menu is the one this test uses to start the download.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.runUntil(() -> service.isDownloaded(url));

        String path = service.getFilePath(url);

        assertArrayEquals(TestServer.SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // the autoplay intent plays the downloaded file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.runUntil(() -> host.services.containsKey(AudioService.class));
        assertEquals(DataSource.toDataSource(path), shadowOf(host.service(AudioService.class).player).getDataSource());
    }

    @Test
    public void cancelOfAQueuedOrRunningDownloadEndsCancelledWithNoFile() {
        String url = server.url("/slow.mp3");
        // The query string makes a second, distinct URL on the same slow path.
        String queued = server.url("/slow.mp3?queued");

        service.downloadFile(url);
        // The first download is seen running before the second is asked for, so the second waits
        // behind it.
        host.runUntil(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADING);
        service.downloadFile(queued);
        // Delivers the queued download's start intent before the cancel arrives.
        host.startServices();
        service.cancelDownload(queued);
        host.runUntil(() -> service.getCacheItem(queued).status == CacheItem.CacheStatus.CANCELLED);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(url).status);

        String path = service.getFilePath(url);

        service.cancelDownload(url);
        host.runUntil(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        // Only the first download's request reached the server, so the queued one was cancelled
        // before it made its request.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void deleteRemovesTheFileAndTheItemIsReadyAgain() {
        String url = download("/song.mp3");
        // The path is read while the item still has it, so the file's removal can be checked
        // afterwards.
        String path = service.getFilePath(url);

        // deleteFile only accepts the request. The file is gone and the item is READY only once
        // the wait sees it no longer downloaded.
        assertTrue(service.deleteFile(url));
        host.runUntil(() -> !service.isDownloaded(url));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url).status);
        assertEquals(url, lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
        String url = download("/song.mp3");
        String path = service.getFilePath(url);

        assertTrue(service.deleteFile(url));
        // Destroying the service right after asking for the delete must not stop the DELETED
        // broadcast or the file removal.
        service.onDestroy();
        host.runUntil(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void refusedDownloadsEndInError() {
        // A page that is not audio ends in ERROR and leaves no file at its path. A missing URL
        // ends in ERROR too, with the 404 in the broadcast's message.
        String page = download("/page.html");

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());

        String missing = download("/missing.mp3");

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(missing).status);
        assertTrue(lastBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
    }

    @Test
    public void aSecondDownloadOfACachedUrlMakesNoRequest() {
        String url = download("/song.mp3");
        // The request count before the repeat. An equal count afterwards shows the answer came
        // from the cache.
        int requests = server.requests.get();

        assertTrue(service.downloadFile(url));
        host.runUntil(() -> lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
        assertEquals(requests, server.requests.get());
        // After answering already-in-cache, the service has also left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anItemDroppedPastTheCapacityHasItsFileDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a listener that records each dropped item's URI and its success flag.
        AudioCacheMap cache = new AudioCacheMap(1, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
        File file = File.createTempFile("song", ".mp3");

        cache.setItemPath("http://a/1.mp3", file.getPath());
        cache.setItemLoaded("http://a/1.mp3", true);
        cache.setItemStatus("http://a/2.mp3", CacheItem.CacheStatus.QUEUED);
        assertFalse(file.exists());
        assertEquals(Arrays.asList("http://a/1.mp3 true"), deleted);
        assertFalse(cache.hasItem("http://a/1.mp3"));
    }
}

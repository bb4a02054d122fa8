/*
 * Checks how AudioCacheService keeps its index files across a save and a later load, and how a
 * save asked only-if-changed skips an index with no changes. It also checks that merging another
 * index file takes in its items and deletes that file, that a download broadcast naming another
 * index file is written into that file and not into the current map, and that switching to a
 * missing file answers with an error broadcast. Each test runs on a Host that starts services and
 * pumps the main looper, and switchTo waits for the load's own answer by counting the recorded
 * broadcasts.
 */
package com.quadarex.lagucakmad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheIndexTest {
    private static final String SONG = "http://songs.invalid/audio/song.mp3";
    private static final String OTHER_SONG = "http://songs.invalid/audio/other.mp3";

    private Host host;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new Host();
        service = host.cacheService;
        // Registering null under every name these tests use clears any map left from an earlier
        // test, as Host does for the app's own file.
        for (String name : new String[]{"index", "other", "absent"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Only these four actions are recorded, so received and the answer count in switchTo see
        // just the service's own replies.
        broadcasts = host.record(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED);
    }

    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes straight into the map registered under filename, so an item counts as downloaded with
     * no real download behind it.
     */
    private void markDownloaded(String filename, String url, String path) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        cache.setItemPath(url, path);
        cache.setItemLoaded(url, true);
        cache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
    }

    private void save(boolean onlyIfChanged) {
        // Delivers the save command to the service directly with start id 1, instead of going
        // through Host.startServices.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, onlyIfChanged), 0, 1);
    }

    /** Switches to {@code filename}, and waits until its load has answered. */
    private void switchTo(AudioCacheService cacheService, String filename) {
        // The count is taken before the switch, so the wait ends on the answer to this load
        // (loaded or error) and not on a broadcast that was already recorded.
        int answers = broadcasts.size();

        cacheService.switchCache(filename);
        host.runUntil(() -> broadcasts.size() > answers);
    }

    @Test
    public void aSavedIndexLoadsIntoAFreshService() {
        switchTo(service, "index");
        markDownloaded("index", SONG, "/music/song.mp3");
        save(false);
        host.runUntil(() -> received(AudioCacheService.BROADCAST_SAVED));

        // the app starts anew
        AudioCacheService.registerCache("index", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();

        switchTo(fresh, "index");
        assertTrue(received(AudioCacheService.BROADCAST_LOADED));
        assertTrue(fresh.isDownloaded(SONG));
        assertEquals("/music/song.mp3", fresh.getFilePath(SONG));
    }

    @Test
    public void saveOnlyIfChangedWritesNothingWhenNothingChanged() throws Exception {
        switchTo(service, "index");
        markDownloaded("index", SONG, "/music/song.mp3");
        save(true);
        host.runUntil(() -> received(AudioCacheService.BROADCAST_SAVED));
        // Deleting the written file means that any second write would create it again, which the
        // last assertion checks for.
        assertTrue(host.app.getFileStreamPath("index").delete());
        Thread.sleep(5);

        save(true);
        // The second only-if-changed save starts no further service and writes nothing.
        assertNull(host.startServices());
        assertFalse(host.app.getFileStreamPath("index").exists());
    }

    @Test
    public void mergeAndDeleteFileTakesInTheOtherFileAndSkipsItFromThenOn() throws Exception {
        // Capacity 8 with a null listener, so nothing is told when an item is dropped.
        AudioCacheMap other = new AudioCacheMap(8, null);

        other.setItemPath(OTHER_SONG, "/music/other.mp3");
        other.setItemLoaded(OTHER_SONG, true);
        // Writes the other index into the app's private files in the form that AudioCacheMap.read
        // takes back.
        try (OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        switchTo(service, "index");
        markDownloaded("index", SONG, "/music/song.mp3");

        service.mergeAndDeleteFile("other");
        // The merge ends by deleting the file. After that, both the service and the map registered
        // as "index" must hold the merged item next to the one already there.
        host.runUntil(() -> !host.app.getFileStreamPath("other").exists());
        assertTrue(service.isDownloaded(OTHER_SONG));
        assertTrue(service.isDownloaded(SONG));
        assertTrue(AudioCacheService.getCache("index").isDownloaded(OTHER_SONG));

        // Merging the same name again is skipped, so no service gets started.
        service.mergeAndDeleteFile("other");
        assertNull(host.startServices());
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        switchTo(service, "index");
        // Sent as FileDownloader would send it, but naming "other" while the service's current
        // index is "index".
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(FileDownloader.BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, OTHER_SONG)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/music/other.mp3")
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other"));
        host.runUntil(() -> received(AudioCacheService.BROADCAST_DOWNLOADED));

        // Reads the "other" file back from disk to see what the service wrote for the download.
        AudioCacheMap recorded = new AudioCacheMap(8, null);

        try (FileInputStream in = host.app.openFileInput("other")) {
            recorded.read(in);
        }
        assertTrue(recorded.isDownloaded(OTHER_SONG));
        assertEquals("/music/other.mp3", recorded.getFilePath(OTHER_SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getItemStatus(OTHER_SONG));
        // The current index gains no item for the URL.
        assertFalse(service.hasCacheItem(OTHER_SONG));
    }

    @Test
    public void aMissingIndexFileIsNotFoundAndReportedAsAnError() {
        // "absent" has no file, so the first answer recorded is the error broadcast, and the map
        // is left without the song.
        switchTo(service, "absent");
        assertEquals(AudioCacheService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertFalse(service.hasCacheItem(SONG));
    }
}

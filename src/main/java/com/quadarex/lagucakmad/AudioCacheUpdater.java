package com.quadarex.lagucakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: marks the item EXTRA_KEY
 * of the file EXTRA_AUDIO_CACHE_FILENAME downloaded to EXTRA_PATH, saves that file and reports
 * SAVED (with the extras it was given), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.quadarex.lagucakmad.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    /** Set when the service is destroyed, so an update not yet written is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions are dropped without any broadcast.
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        // A map registered under the file holds its newest items, and is updated too.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";

        try {
            if (cache == null) {
                // No map is registered for the file, so the file is read into a fresh one. A
                // missing file leaves that map empty.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // the file is written anew
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // The status is set last, so a listener of a registered map sees the path and
                // loaded flag already set.
                cache.setItemPath(fromUri, path);
                cache.setItemLoaded(fromUri, true);
                cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                // The map has already changed in memory. If this write fails, the result is still
                // ERROR.
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cache.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every extra of the request is echoed, so the receiver gets back the key, path and file
        // name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}

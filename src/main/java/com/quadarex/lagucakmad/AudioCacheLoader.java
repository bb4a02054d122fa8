package com.quadarex.lagucakmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files directory into a new
 * {@link AudioCacheMap}, registers it under that name and reports LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, echoing EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Each report's action is this prefix plus the result, and it is sent through the local
     * broadcast manager.
     */
    private static final String BROADCAST_PREFIX = "com.quadarex.lagucakmad.AudioCacheLoader.broadcast.";

    /** Set when the service is destroyed, so a load not yet registered is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The delete listener is null, so files of items dropped past the default size while
        // reading are deleted without notice.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;

        try (InputStream in = openFileInput(filename)) {
            cache.read(in);
            // Checked after the read and before registering, so a service destroyed mid-read never
            // registers its map. Once the map is registered, the result stays LOADED.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}

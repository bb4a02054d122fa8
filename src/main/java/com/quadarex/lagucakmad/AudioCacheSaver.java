package com.quadarex.lagucakmad;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the {@link AudioCacheMap} registered under EXTRA_FILENAME to that file in the app's files
 * directory. It is started as a foreground service and reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.quadarex.lagucakmad.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    /** Set when the service is destroyed, so a save not yet written is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, so the service is in the foreground
        // for each save.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of a foreground service that writes a cache file. */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the file name or when the write fails.
        String result = "ERROR";

        // Checked before opening the file, since opening it empties it. A cancelled save leaves
        // the old file as it was.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader's report, only the file name is echoed here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}

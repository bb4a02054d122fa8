/*
 * Runs as a started service: onStartCommand turns each new URL into a Download queued on a
 * single-thread executor and tracked in downloads until it ends. The Download fetches the URL over
 * HTTP into its file. It reports DOWNLOADING, then PROGRESS after each read, then DOWNLOADED,
 * CANCELLED or ERROR, all as local broadcasts carrying the URL, path and cache filename. A cancel
 * request and the worker race on the download's started flag, so exactly one of them reports a
 * cancelled queued download.
 */
package com.quadarex.lagucakmad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a URL into a file, one download at a time off the main thread, and reports each
 * step as a local broadcast. Its CANCEL action stops the download of a URL, queued or running.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.quadarex.lagucakmad.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.quadarex.lagucakmad.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.quadarex.lagucakmad.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.quadarex.lagucakmad.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.quadarex.lagucakmad.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.quadarex.lagucakmad.FileDownloader.broadcast.ERROR";
    /**
     * One progress broadcast follows each read of up to 16 KiB.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * One worker thread, so queued downloads run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Downloads queued or running, by URL. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both actions key on the URL extra; a start request without one is ignored.
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(fromUri);

            if (download != null) {
                // Setting the flag first makes a running download stop at its next loop check,
                // whichever side wins the race below.
                download.cancelled = true;
                // A download still queued will not run, so it is reported here.
                if (download.started.compareAndSet(false, true)) {
                    downloads.remove(fromUri);
                    download.broadcast(BROADCAST_CANCELLED);
                }
            }
        } else if ((fromUri != null) && !downloads.containsKey(fromUri)) {
            Download download = new Download(intent);

            // Put in the map before execute, so a repeat request for the same URL is ignored while
            // this one is queued or running.
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        // Not sticky: if the process is killed, the service is not restarted with the queued
        // requests.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only flags each download; the running loop stops at its next check, and shutdown lets no
        // new work be submitted.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    private final class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        private final File file;
        volatile boolean cancelled;
        /**
         * Claimed once by either run or a cancel request, which decides who reports a download
         * cancelled before it started.
         */
        final AtomicBoolean started = new AtomicBoolean();

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            this.file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;

            if (!started.compareAndSet(false, true)) {
                return;
            }
            try {
                // An existing file is refused unless the request asks to overwrite; this throws
                // before a connection exists, so the catch leaves that file in place.
                if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                    throw new IOException(getString(R.string.file_exists, file.getPath()));
                }
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));

                int code = connection.getResponseCode();

                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.http_error, code, connection.getResponseMessage()));
                }

                // Keeps the media type without parameters, e.g. "audio/mpeg; charset=x" gives
                // "audio/mpeg"; a missing type becomes the string "null".
                String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

                if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                    throw new IOException(getString(R.string.unacceptable_mime_type, mimeType));
                }

                // This is -1 when the server sends no length, and is passed as such in each
                // progress broadcast.
                long total = connection.getContentLengthLong();
                long progress = 0;
                byte[] buffer = new byte[BUFFER_SIZE];

                broadcast(BROADCAST_DOWNLOADING);
                // The input stream is closed by disconnecting, which does not read a cancelled
                // download to its end.
                try (OutputStream out = new FileOutputStream(file)) {
                    InputStream in = connection.getInputStream();
                    int count;

                    // The cancel flag is checked before each read, so a cancel takes effect after
                    // at most one more buffer.
                    while (!cancelled && ((count = in.read(buffer)) >= 0)) {
                        out.write(buffer, 0, count);
                        progress += count;
                        broadcast(new Intent(BROADCAST_PROGRESS)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
                // A cancelled download deletes its partial file; a finished one passes the
                // autoplay flag and intent through to the DOWNLOADED broadcast.
                if (cancelled) {
                    file.delete();
                    broadcast(BROADCAST_CANCELLED);
                } else {
                    broadcast(new Intent(BROADCAST_DOWNLOADED)
                            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)));
                }
            } catch (IOException e) {
                // The file is deleted only once a connection was opened, that is, after the
                // existence check passed.
                if (connection != null) {
                    file.delete();
                }
                broadcast(new Intent(BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Removing the URL here in every outcome lets it be requested again.
                downloads.remove(fromUri);
            }
        }

        void broadcast(String action) {
            broadcast(new Intent(action));
        }

        /** Sends {@code intent} with the URL, path and cache file of this download. */
        void broadcast(Intent intent) {
            // Every broadcast carries the URL, the target path and the cache filename, so
            // receivers can tell which download and cache it belongs to.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, file.getPath());
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}

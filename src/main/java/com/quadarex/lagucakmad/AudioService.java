/*
 * Plays one track at a time with a MediaPlayer that is made for each request and released before
 * the next one and on destroy. Each ACTION_PLAY intent names a cache and a URL, and getSource uses
 * the downloaded file in place of the URL when that cache has one. The static playlist, set by the
 * two playlist callbacks, only supplies the notification's text and is read once per play.
 */
package com.quadarex.lagucakmad;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays a track with MediaPlayer: its downloaded file if the cache has one, else its URL. While
 * it plays, a notification names the track and the playlist that the playlist managers handed on.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.quadarex.lagucakmad.AudioService.action.PLAY";
    static final String EXTRA_TITLE = "com.quadarex.lagucakmad.AudioService.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4;

    /** The playlist last loaded or expanded by a playlist manager. */
    private static volatile Playlist playlist;

    MediaPlayer player;

    /**
     * Both callbacks simply replace the playlist, so whichever call comes last wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** The downloaded file of {@code fromUri} in the cache {@code cacheFilename} if there is one, else {@code fromUri}. */
    static String getSource(String cacheFilename, String fromUri) {
        // Example: if no map is registered under cacheFilename, or the item is not marked loaded,
        // the URL itself is returned and played as a stream.
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);

        return ((cache != null) && cache.isDownloaded(fromUri)) ? cache.getFilePath(fromUri) : fromUri;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts on CHANNEL_ID, and IMPORTANCE_LOW
        // makes its notification play no sound.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            play(getSource(intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME), intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)),
                    intent.getStringExtra(EXTRA_TITLE));
        }
        // With START_NOT_STICKY the system doesn't recreate the service after killing it, so
        // playback is not resumed.
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            // prepareAsync returns at once and the listener above starts playback when preparing
            // ends; failures during preparation don't reach the catch below.
            player.prepareAsync();
            // The volatile field is read once so that the null check and the text use the same
            // playlist.
            Playlist current = playlist;

            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(title)
                    .setContentText((current != null) ? current.title : "").setSmallIcon(android.R.drawable.ic_media_play).build());
        } catch (IOException | RuntimeException e) {
            // Errors thrown by setDataSource or the calls after it land here: the path is shown,
            // the player is freed and the service stops itself.
            Toast.makeText(this, getString(R.string.unable_to_play, path), Toast.LENGTH_LONG).show();
            releasePlayer();
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}

/*
 * Checks the player screen. The shipped tracks fill the grid, stopping the screen asks for an
 * only-if-changed cache save, and tapping a track plays its URL and sets the title. It also checks
 * the track-info dialog, built from tags that ShadowMediaMetadataRetriever serves: when the tags
 * can't be read it falls back to the title and location, and a track with no source closes the
 * loading dialog with a toast. The two activity subclasses run the same track-info path through
 * their own callbacks. open waits for the four shipped tracks, and askTrackInfo long-clicks the
 * first one, picks menu item 0 and returns the message of the info dialog.
 */
package com.quadarex.lagucakmad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final String FIRST_URL = "http://songs.invalid/audio/morning-song.mp3";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private <T extends AudioplayerActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();

        // Four is the number of shipped tracks, as the first test checks against the
        // playlist_titles array.
        host.runUntil(() -> activity.trackGrid.getChildCount() == 4);
        return activity;
    }

    /**
     * Tags and exceptions below are keyed by the URL with an empty header map. That is the data
     * source the retriever gets for the remote track.
     */
    private static DataSource remote(String url) {
        return DataSource.toDataSource(url, new HashMap<String, String>());
    }

    private String askTrackInfo(AudioplayerActivity activity) {
        activity.trackGrid.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Waits for the request flag, and then expects dialog 3, the loading dialog, to be closed
        // and dialog 2 to be showing the info.
        host.runUntil(() -> activity.trackInfoRequested);
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    @Test
    public void startShowsTheShippedTracksInTheGridAndStopAsksForASave() {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = controller.get();
        String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);

        host.runUntil(() -> activity.trackGrid.getChildCount() == 4);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) activity.trackGrid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        controller.pause().stop();
        // Stopping the screen queues the save intent. It is read straight from the shadow without
        // being started.
        Intent save = shadowOf(host.app).getNextStartedService();

        assertEquals(AudioCacheService.ACTION_SAVE_CACHE, save.getAction());
        assertTrue(save.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false));
    }

    @Test
    public void tappingATrackPlaysItsUrl() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST_URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioplayerActivity activity = open(AudioplayerActivity.class);

        activity.trackGrid.getChildAt(0).performClick();
        // Delivers the play intent so that AudioService exists and its player holds the URL.
        host.startServices();
        AudioService audioService = host.service(AudioService.class);

        assertEquals(DataSource.toDataSource(FIRST_URL), shadowOf(audioService.player).getDataSource());
        assertEquals("Morning Song", activity.getTitle().toString());
    }

    @Test
    public void trackInfoShowsTheTrackTags() {
        ShadowMediaMetadataRetriever.addMetadata(remote(FIRST_URL), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote(FIRST_URL), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(remote(FIRST_URL), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioplayerActivity activity = open(AudioplayerActivity.class);

        // The message puts title, artist, album, year and URL each on its own line. Genre is not
        // registered here, so it gets no line.
        assertEquals("Morning Song\nThe Band\nFirst Album\n1999\n" + FIRST_URL, askTrackInfo(activity));
    }

    @Test
    public void trackInfoFallsBackToTitleAndPathWhenTheTagsCannotBeRead() {
        ShadowMediaMetadataRetriever.addException(remote(FIRST_URL), new IllegalArgumentException("unreadable"));
        AudioplayerActivity activity = open(AudioplayerActivity.class);

        // When the tags can't be read, only the title and URL remain, and the artist field is left
        // as an empty string.
        assertEquals("Morning Song\n" + FIRST_URL, askTrackInfo(activity));
        assertEquals("", activity.trackInfoArtist);
    }

    @Test
    public void trackInfoThatCannotBeHadClosesTheLoadingDialogWithAToast() {
        AudioplayerActivity activity = open(AudioplayerActivity.class);

        // An empty source takes the no-source error path. The toast shows the generic text, while
        // trackLoadError keeps the no-source message.
        activity.requestTrackInfo(new AudioItem("", "Silence", "", ""));
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.track_has_no_source), activity.trackLoadError);
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void firstCopyAsksTrackInfoThroughItsOwnCallbacks() {
        ShadowMediaMetadataRetriever.addMetadata(remote(FIRST_URL), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // The first subclass shows only the artist line, and it keeps the artist in its own field.
        Audioplayer_1582257840_97ee5f56ed activity = open(Audioplayer_1582257840_97ee5f56ed.class);

        assertEquals("Morning Song\nThe Band\n" + FIRST_URL, askTrackInfo(activity));
        assertEquals("The Band", activity.trackArtist);
    }

    @Test
    public void secondCopyAsksTrackInfoThroughItsOwnCallbacks() {
        ShadowMediaMetadataRetriever.addMetadata(remote(FIRST_URL), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        // The second subclass shows the genre line, and it keeps the location in its own field.
        Audioplayer_1582258342_e61de1ff03 activity = open(Audioplayer_1582258342_e61de1ff03.class);

        assertEquals("Morning Song\nFolk\n" + FIRST_URL, askTrackInfo(activity));
        assertEquals(FIRST_URL, activity.trackInfoLocation);
    }
}

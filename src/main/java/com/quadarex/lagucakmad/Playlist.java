/*
 * Holds a playlist's ten text fields and its tracks, with two helpers. PlaylistLoader saves a
 * playlist as a one-line JSON header with the save time and a one-line JSON body. It reads it back
 * in two steps: load reads the header and keeps the body text, then getPlaylist parses that body
 * into a new Playlist. PlaylistExpander collects tracks from parallel arrays, stopping when
 * cancelled, and build copies its fields and tracks into a Playlist.
 */
package com.quadarex.lagucakmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 * <p>
 * A saved playlist is a file in the app's files directory of two lines: a header with the time
 * it was saved, and the body with the playlist, each a JSON object.
 */
public final class Playlist {
    /**
     * JSON keys in the same order as the indexes used by values, setValues and
     * PlaylistExpander.build; index 0 is title and 9 is location, so adding a field means changing
     * all four together.
     */
    private static final String[] FIELDS = {"title", "description", "author", "artwork", "trackOrder",
            "language", "category", "info", "annotation", "location"};

    public final String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String trackOrder;
    public String language;
    public String category;
    public String info;
    public String annotation;
    public String location;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Fields in FIELDS order, for writing each under its key.
     */
    private String[] values() {
        return new String[]{title, description, author, artwork, trackOrder, language, category, info, annotation, location};
    }

    /**
     * Expects an array of at least ten entries in FIELDS order.
     */
    private void setValues(String[] values) {
        title = values[0];
        description = values[1];
        author = values[2];
        artwork = values[3];
        trackOrder = values[4];
        language = values[5];
        category = values[6];
        info = values[7];
        annotation = values[8];
        location = values[9];
    }

    /**
     * Reads a saved playlist, header first, and saves one.
     */
    public static final class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so another thread can read the state; start and finish move it through PENDING,
         * RUNNING and DONE, and fail sets FAILED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist read or written was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private String body;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * A loader whose state was set to CANCELLED does nothing; otherwise it runs, even if it
         * ran before.
         */
        private boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /**
         * Moves only RUNNING to DONE, so a CANCELLED set while the work ran is kept.
         */
        private void finish() {
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Marks the failure and returns an IOException for the caller to throw, wrapping a
         * JSONException.
         */
        private IOException fail(Exception e) {
            state = LoadState.FAILED;
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }

        /** Reads the header of the file {@code filename}; a missing file is a FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (start()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    // The first line must be a JSON object with a long timestamp; an empty file
                    // reads as the text "null", which fails to parse and so marks the loader
                    // FAILED.
                    timestamp = new JSONObject(String.valueOf(reader.readLine())).getLong("timestamp");
                    // The body is kept as text and parsed only when getPlaylist is called; it is
                    // null if the file has no second line.
                    body = reader.readLine();
                    finish();
                } catch (IOException | JSONException e) {
                    throw fail(e);
                }
            }
        }

        /** The playlist of the file read by {@link #load}, or null when it was not read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Null when no body has been read, and also when the loader is cancelled; each call
            // parses the body again and returns a new Playlist.
            if ((body == null) || isCancelled()) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(body);
                Playlist result = new Playlist(json.getString("id"), null);
                String[] values = new String[FIELDS.length];
                JSONArray tracks = json.getJSONArray("tracks");

                for (int i = 0; i < FIELDS.length; i++) {
                    // An absent field becomes null, which matches save, where a null value writes
                    // no key.
                    values[i] = json.optString(FIELDS[i], null);
                }
                result.setValues(values);
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);

                    // Each track needs a path or parsing fails; an absent title, description or
                    // track type becomes the empty string.
                    result.tracks.add(new AudioItem(track.getString("path"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                return result;
            } catch (JSONException e) {
                throw fail(e);
            }
        }

        /** Writes the playlist given to this loader to the file {@code filename}, stamped now. */
        public void save(Context context, String filename) throws IOException {
            if (start()) {
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    JSONObject json = new JSONObject().put("id", playlist.id);
                    JSONArray tracks = new JSONArray();
                    String[] values = playlist.values();

                    for (int i = 0; i < FIELDS.length; i++) {
                        json.put(FIELDS[i], values[i]);
                    }
                    for (AudioItem item : playlist.tracks) {
                        tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                                .put("description", item.description).put("trackType", item.trackType));
                    }
                    json.put("tracks", tracks);
                    // The stamp is taken just before writing and kept in timestamp, as load would
                    // read it back.
                    timestamp = System.currentTimeMillis();
                    // Header and body each end in a newline, so load's two readLine calls get them
                    // apart; the compact JSON text escapes any line breaks inside values.
                    out.write((new JSONObject().put("timestamp", timestamp) + "\n" + json + "\n").getBytes(StandardCharsets.UTF_8));
                    finish();
                } catch (IOException | JSONException e) {
                    throw fail(e);
                }
            }
        }
    }

    /**
     * Builds a playlist from the four arrays that describe its tracks; it can be cancelled.
     */
    public static final class PlaylistExpander {
        private final String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String trackOrder;
        public String language;
        public String category;
        public String info;
        public String annotation;
        public String location;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            // Pending only until addTracks starts or cancel is called.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Adds a track for each entry of {@code files}, until cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // Cancellation is checked before each entry, so tracks added before it stay; the other
            // three arrays must be at least as long as files.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);

            // Each call makes a new Playlist and list, but the AudioItem objects are shared with
            // this expander; cancellation is not checked here.
            playlist.setValues(new String[]{title, description, author, artwork, trackOrder, language, category, info, annotation, location});
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}

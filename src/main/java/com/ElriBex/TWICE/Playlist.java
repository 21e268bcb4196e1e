/*
 * Models a playlist and moves it through two paths. Loader turns a playlist into JSON and saves it
 * with a timestamp, or reads that JSON back, after which the Playlist(Loader, Context) constructor
 * copies the fields out. Expander builds a playlist from an id, a title, tracks and details. Both
 * helpers keep a volatile state so another thread can cancel or watch them. Index i of each track
 * array describes track i, but the arrays' lengths are never checked against one another.
 */
package com.ElriBex.TWICE;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: its details and its tracks, each a file with a title, a description and a type.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String artist;
    String album;
    String artwork;
    /**
     * The track arrays start empty, not null.
     */
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];

    private Playlist() {
    }

    /**
     * Creates the playlist that a loader has read.
     *
     * @param loader a loader whose load has finished
     * @param context the hosting {@code Context}
     */
    Playlist(Loader loader, Context context) {
        // Loader's private json is visible here because Loader is nested. It must be non-null,
        // which means the load has finished or the loader was built from a playlist.
        final JSONObject json = loader.json;
        // A missing key gives null rather than an empty string.
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artist = json.optString("artist", null);
        album = json.optString("album", null);
        artwork = json.optString("artwork", null);
        // A missing array gives an empty array, not null.
        files = strings(json.optJSONArray("files"));
        titles = strings(json.optJSONArray("titles"));
        descriptions = strings(json.optJSONArray("descriptions"));
        trackTypes = strings(json.optJSONArray("trackTypes"));
    }

    private static String[] strings(JSONArray array) {
        // A null array gives length 0, so the loop never reads it. Each element is read with
        // optString and comes back as its string form.
        final String[] digest = new String[array == null ? 0 : array.length()];
        for (int index = 0; index < digest.length; index++) {
            digest[index] = array.optString(index);
        }
        return digest;
    }

    /**
     * Saves a playlist, with the time of saving, to the app's private file of a given name, and
     * loads it back.
     */
    static class Loader {
        /**
         * Neither load nor save sets CANCELLED, so only code outside Loader can set it.
         */
        enum State { WAITING, RUNNING, FINISHED, CANCELLED }

        /**
         * The field is volatile so that load sees a cancel made on another thread.
         */
        volatile State state = State.WAITING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private JSONObject json;

        Loader() {
        }

        /**
         * If JSONObject.put throws, the JSONException is rethrown unchecked, so callers don't need
         * to catch it.
         */
        Loader(Playlist playlist) {
            try {
                json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artist", playlist.artist)
                        .put("album", playlist.album)
                        .put("artwork", playlist.artwork)
                        .put("files", new JSONArray(Arrays.asList(playlist.files)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read as a playlist
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without reading, leaving json and
            // timestamp unset.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final FileInputStream in = context.openFileInput(filename);
            try {
                // The whole file is buffered in 8 KiB chunks before it is parsed as UTF-8.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when "timestamp" is absent, which becomes an IOException, so only
                // files written by save will load.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
            // FINISHED is set only if the state is still RUNNING, so a cancel during the read
            // stays CANCELLED even though json was already replaced.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /**
         * Has no cancel check. On success the state ends FINISHED; if an exception is thrown it
         * stays RUNNING.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                timestamp = System.currentTimeMillis();
                // put writes the timestamp into the same json object, so the loader's in-memory
                // JSON carries it too and the next save overwrites it.
                out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from its details and its tracks.
     */
    static class Expander {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Stays PENDING until expand runs. expand checks for a cancel only once, at the start.
         */
        volatile State state = State.PENDING;
        private final Playlist playlist = new Playlist();
        /**
         * The caller sets these four details directly before expand copies them in; tracks come
         * through setTracks.
         */
        String description;
        String artist;
        String album;
        String artwork;

        Expander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Stores the arrays as given, without copying, and returns this for chaining.
         */
        Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return the playlist, or null when the expander was cancelled
         */
        Playlist expand() {
            if (isCancelled()) {
                return null;
            }
            // Once past the cancel check, expand runs to the end and the state ends FINISHED.
            state = State.RUNNING;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            state = State.FINISHED;
            // Every call returns the same Playlist object.
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}

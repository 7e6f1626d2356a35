/*
 * Builds playlists two ways. PlaylistBuilder collects metadata plus four parallel arrays and zips
 * them index by index, so element i of each array makes track i. Its flags are volatile, so
 * cancel() and the is... queries can run on another thread while build() works. PlaylistLoader
 * holds one Playlist: write() stores it as a JSON object under the given name, read() parses such
 * a file back and replaces it, and toPlaylist() hands it out. The loader's state field records its
 * last step, and the is... queries report it.
 */
package com.de.abril.mantap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistBuilder makes one from string arrays, PlaylistLoader reads and
 * writes one as JSON in the app's files folder.
 */
public class Playlist {
    String id;
    String name;
    String title;
    String description;
    String author;
    String language;
    String url;
    String artwork;
    String thumbnail;
    /**
     * The list object itself never changes; tracks are only appended, in the order of the source
     * arrays or of the JSON array.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static class PlaylistBuilder {
        private final String id;
        private final String name;
        String title;
        String description;
        String author;
        String language;
        String url;
        String artwork;
        String thumbnail;
        /**
         * These default to empty arrays, so calling build() without withTracks() gives a playlist
         * with no tracks rather than failing.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * built becomes true after any build() call, even one that returns null. running is true
         * only while build() is inside its try block.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept by reference, so changes made to them before build() show up in the
         * tracks. None may be null, because build() reads each length.
         */
        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when the four track arrays differ in length or when cancel() came first or
         * comes while the tracks are added.
         */
        public Playlist build() {
            running = true;
            try {
                // Example: files and titles of length 3 with descriptions of length 2 give null
                // before any Playlist is made.
                if (cancelled || files.length != titles.length || files.length != descriptions.length
                        || files.length != types.length) {
                    return null;
                }
                Playlist playlist = new Playlist(id, name);
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.language = language;
                playlist.url = url;
                playlist.artwork = artwork;
                playlist.thumbnail = thumbnail;
                // files[i] takes the constructor slot where PlaylistLoader.read passes a track's
                // "url".
                for (int i = 0; i < files.length; i++) {
                    // cancel() is checked before each track, so a cancel partway through drops the
                    // partly filled playlist.
                    if (cancelled) {
                        return null;
                    }
                    playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
                }
                return playlist;
            } finally {
                running = false;
                built = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return !built && !running && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public static class PlaylistLoader {
        public enum LoaderState {
            READY,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a state written from another thread is seen by the read loop and by the
         * is... queries.
         */
        volatile LoaderState state = LoaderState.READY;
        /** When the file read was written, in wall-clock millis. */
        long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is no playlist
         * leaves the loader failed, and a cancel stops the read; neither throws.
         */
        public void read(Context context, String fileName) throws IOException {
            // Setting READING first overwrites any earlier state, including CANCELLED, so a cancel
            // only takes effect if it comes after this line.
            state = LoaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per chunk of up to 4096 bytes. Returning here leaves the
                    // state CANCELLED and the held playlist unchanged, and the try-with-resources
                    // still closes the file.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // The bytes are decoded as UTF-8, the same charset write() uses to encode them.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // optString with a null fallback turns a missing key into null. write() leaves
                // null fields out, because Android's JSONObject.put drops a key given null, so
                // null fields survive the round trip as null.
                Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.language = json.optString("language", null);
                read.url = json.optString("url", null);
                read.artwork = json.optString("artwork", null);
                read.thumbnail = json.optString("thumbnail", null);
                // Unlike the other fields, "tracks" and "timestamp" are required. A missing one,
                // or a track that is not an object, throws JSONException and sets FAILED without
                // replacing the held playlist.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                // A cancel that arrives during parsing still keeps the new playlist and timestamp,
                // but the state stays CANCELLED instead of DONE.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns the constructor's playlist or the last one read() parsed; it is null before
         * either.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(Context context, String fileName) throws IOException {
            // On a JSONException the state becomes FAILED and the caller gets the error wrapped in
            // an IOException, unlike read(), which swallows it.
            state = LoaderState.WRITING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                // "timestamp" is one of the two keys read() requires.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("language", playlist.language)
                        .put("url", playlist.url).put("artwork", playlist.artwork)
                        .put("thumbnail", playlist.thumbnail)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's own files
                // folder.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}

package com.BrimeVik.munroe;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, a shuffle order and repeat mode. Not
 * thread safe: the activity and the audio service use it on the main thread.
 */
public class Playlist {
    public String name;
    public String id;
    public String source;
    public String folder;
    public String author;
    public String artwork;
    public String description;
    public String category;
    /** When the items were built, in ms since the epoch. */
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order under SHUFFLE; made anew when it does not fit the items. */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpansionMode {
        /** The items are rebuilt from the app's track resources when the saved list is stale. */
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    private Playlist() {
    }

    /**
     * The playlist a PlaylistFile loaded, current index and modes included.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist other = file.playlist;

        name = other.name;
        id = other.id;
        source = other.source;
        folder = other.folder;
        author = other.author;
        artwork = other.artwork;
        description = other.description;
        category = other.category;
        timestamp = other.timestamp;
        items = other.items;
        shuffleOrder = other.shuffleOrder;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        expansionMode = other.expansionMode;
        currentIndex = other.currentIndex;
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at index, null when the index is invalid.
     */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The url of the item at index, null when there is none.
     */
    public String urlAt(int index) {
        AudioItem item = itemAt(index);

        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * True when an item with a non-empty url is at index.
     */
    public boolean isPlayable(int index) {
        AudioItem item = itemAt(index);

        return item != null && item.url != null && item.url.length() > 0;
    }

    /**
     * The current item's index, -1 when none is selected. It may be out of range, as
     * setCurrentIndex takes any value.
     */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * The current item, null when the current index is invalid.
     */
    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * True when other is the same playlist: same id and name.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /**
     * Makes a new random play order. A valid current item is put first, so shuffling while
     * playing goes on through all the other items.
     */
    public void shuffle() {
        int n = size();
        ArrayList<Integer> order = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next item in play order. A manual advance wraps to the first item. At a
     * track's end ONE_TRACK keeps the current item, ALL_TRACKS wraps, and OFF returns false after
     * the last item (leaving the index). Returns false for an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        int n = size();

        if (n == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int next = positionOf(order, currentIndex) + 1;

        if (next >= n) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(order, next);
        return true;
    }

    /**
     * Moves to the previous item in play order, wrapping from the first to the last. Returns
     * false for an empty list.
     */
    public boolean previous() {
        int n = size();

        if (n == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int previous = positionOf(order, currentIndex) - 1;

        if (previous < 0) {
            previous = n - 1;
        }
        currentIndex = indexAt(order, previous);
        return true;
    }

    /**
     * Throws IllegalStateException unless called on the main thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists must be used on the main thread");
        }
    }

    /**
     * Whether the app's playlist is rebuilt (expanded) by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * The shuffle order under SHUFFLE (made anew when it does not fit the items), or null for
     * the items' own order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (!isValidOrder(shuffleOrder, size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * The position of item index in order, -1 when the index is invalid.
     */
    private int positionOf(List<Integer> order, int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return order != null ? order.indexOf(index) : index;
    }

    private static int indexAt(List<Integer> order, int position) {
        return order != null ? order.get(position) : position;
    }

    /**
     * True when order holds each of 0..n-1 once.
     */
    private static boolean isValidOrder(List<Integer> order, int n) {
        if (order == null || order.size() != n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (!order.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects a playlist's fields and items, then makes it with build().
     */
    static class Builder {
        String name;
        String id;
        String folder;
        String author;
        String artwork;
        String description;
        String category;
        long timestamp;
        ArrayList<AudioItem> items;
        State state = State.LOADING;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        enum State {
            LOADING,
            LOADED,
            CANCELLED
        }

        /**
         * The context is not kept; builders are made on any thread.
         */
        Builder(Context context) {
        }

        /**
         * A playlist with the fields set so far (null items give an empty list), no current item
         * and player state Stopped; under SHUFFLE with a fresh shuffle order.
         */
        Playlist build() {
            Playlist playlist = new Playlist();

            playlist.name = name;
            playlist.id = id;
            playlist.folder = folder;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.timestamp = timestamp;
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON text (UTF-8) in the app's private files: the playlist's fields,
     * items, current index, modes and timestamp. The player state is not kept; a loaded playlist
     * is Stopped.
     */
    static class PlaylistFile {
        /**
         * The playlist's timestamp, known after load.
         */
        long timestamp;
        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        volatile PlaylistFileState state;
        /**
         * The playlist saved or loaded.
         */
        private Playlist playlist;

        enum PlaylistFileState {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * An empty file to load into.
         */
        PlaylistFile() {
            state = PlaylistFileState.LOADING;
        }

        /**
         * A file holding playlist, to save.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            state = PlaylistFileState.DONE;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the private file name. A missing file throws FileNotFoundException and a read
         * error IOException; content that is not a playlist sets state FAILED. A cancel stops the
         * read and leaves state CANCELLED; otherwise a good file ends in DONE.
         */
        void load(Context context, String name) throws IOException {
            String text;
            InputStream input = context.openFileInput(name);
            try {
                text = readText(input);
            } finally {
                input.close();
            }
            if (text == null) {
                return;
            }

            Playlist loaded;
            try {
                loaded = fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = PlaylistFileState.FAILED;
                }
                return;
            }
            playlist = loaded;
            timestamp = loaded.timestamp;
            if (!isCancelled()) {
                state = PlaylistFileState.DONE;
            }
        }

        /**
         * Writes the playlist as JSON text in UTF-8.
         */
        void save(DataOutputStream output) throws IOException {
            try {
                output.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }

        /**
         * The whole stream as UTF-8 text, or null when cancelled on the way.
         */
        private String readText(InputStream input) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = input.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();

            json.put("timestamp", playlist.timestamp);
            json.put("name", playlist.name);
            json.put("id", playlist.id);
            json.put("source", playlist.source);
            json.put("folder", playlist.folder);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("expansionMode", playlist.expansionMode.name());
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }

            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();

                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("url", item.url);
                jsonItem.put("type", item.type.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Throws JSONException or IllegalArgumentException (an unknown enum name) for content
         * that is not a playlist.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();

            playlist.timestamp = json.getLong("timestamp");
            playlist.name = json.optString("name", null);
            playlist.id = json.optString("id", null);
            playlist.source = json.optString("source", null);
            playlist.folder = json.optString("folder", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            playlist.currentIndex = json.getInt("currentIndex");

            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }

            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem();

                item.title = jsonItem.optString("title", null);
                item.description = jsonItem.optString("description", null);
                item.artist = jsonItem.optString("artist", null);
                item.album = jsonItem.optString("album", null);
                item.year = jsonItem.optString("year", null);
                item.url = jsonItem.optString("url", null);
                item.type = AudioItem.Type.valueOf(jsonItem.getString("type"));
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds the app's playlist from its four track resource arrays, on the playlist manager's
     * worker thread. cancel() may come from any thread.
     */
    static class PlaylistExpander {
        private final String id;
        private final String name;
        String author;
        String artwork;
        String description;
        String category;
        volatile ExpanderState state = ExpanderState.PENDING;

        enum ExpanderState {
            PENDING,
            EXPANDING,
            DONE,
            CANCELLED
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * A builder with this expander's id, name, author, artwork, description and category and
         * one item per entry of the arrays (types are AudioItem.Type names), with timestamp now.
         * A cancel stops adding items.
         */
        Playlist.Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder(null);

            builder.id = id;
            builder.name = name;
            builder.author = author;
            builder.artwork = artwork;
            builder.description = description;
            builder.category = category;
            if (!moveState(ExpanderState.PENDING, ExpanderState.EXPANDING)) {
                return builder;
            }
            builder.items = new ArrayList<>();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.file = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                builder.items.add(itemBuilder.build());
            }
            builder.timestamp = System.currentTimeMillis();
            moveState(ExpanderState.EXPANDING, ExpanderState.DONE);
            return builder;
        }

        private synchronized boolean moveState(ExpanderState from, ExpanderState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }
    }
}

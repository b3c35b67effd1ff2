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
import java.util.Random;

/**
 * An ordered list of audio items with a current index, a shuffle order and repeat mode. Not
 * thread safe: the activity and the audio service use it on the main thread.
 */
public class Playlist {
    private static final Random RANDOM = new Random();

    public String name;
    public String id;
    public String source;
    public String folder;
    public String author;
    public String artwork;
    public String description;
    public String category;
    /**
     * When the items were built, in ms since the epoch; the playlist manager judges staleness by
     * it.
     */
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in shuffled play order; used only under SHUFFLE, and made anew whenever it
     * does not fit the items.
     */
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
     * Rebuilds the playlist a PlaylistFile saved or loaded, current index and modes included.
     * Throws IllegalStateException when the file holds no playlist (not loaded, or FAILED).
     */
    Playlist(PlaylistFile file, Context context) {
        if (file.playlist == null) {
            throw new IllegalStateException("The playlist file holds no playlist");
        }
        copyFrom(file.playlist);
    }

    public int size() {
        return items != null ? items.size() : 0;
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
     * True when an item with a type and a non-empty url is at index.
     */
    public boolean isPlayable(int index) {
        AudioItem item = itemAt(index);

        return item != null && item.type != null && item.url != null && item.url.length() > 0;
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
        Collections.shuffle(order, RANDOM);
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
        boolean[] seen = new boolean[n];

        for (Integer index : order) {
            if (index == null || index < 0 || index >= n || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Copies every field of other, with lists of its own.
     */
    private void copyFrom(Playlist other) {
        name = other.name;
        id = other.id;
        source = other.source;
        folder = other.folder;
        author = other.author;
        artwork = other.artwork;
        description = other.description;
        category = other.category;
        timestamp = other.timestamp;
        items = other.items != null ? new ArrayList<>(other.items) : new ArrayList<AudioItem>();
        shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        expansionMode = other.expansionMode;
        playerState = other.playerState;
        currentIndex = other.currentIndex;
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

        private Builder() {
        }

        /**
         * A playlist with the fields set so far (null items give an empty list, null modes the
         * defaults), no current item and player state Stopped; under SHUFFLE with a fresh shuffle
         * order. A CANCELLED builder still builds what it has.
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
            playlist.expansionMode = expansionMode != null ? expansionMode : ExpansionMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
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
        private static final int VERSION = 1;

        /**
         * The playlist's timestamp, known after load or from the playlist given.
         */
        long timestamp;
        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        volatile PlaylistFileState state;
        /**
         * A private copy of the playlist saved or loaded.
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
         * A file holding a copy of playlist, as it is now, to save.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = new Playlist();
            this.playlist.copyFrom(playlist);
            this.playlist.playerState = AudioService.PlaybackState.Stopped;
            this.timestamp = playlist.timestamp;
            state = PlaylistFileState.DONE;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the private file name. A missing file throws FileNotFoundException and a read
         * error IOException; content that is not a valid playlist sets state FAILED. A cancel
         * stops the read and leaves state CANCELLED; otherwise a good file ends in DONE.
         */
        void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.LOADING;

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
         * Writes the playlist as JSON text in UTF-8. Throws IOException when there is nothing to
         * save.
         */
        void save(DataOutputStream output) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
            output.write(text.getBytes("UTF-8"));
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

            json.put("version", VERSION);
            json.put("timestamp", playlist.timestamp);
            json.put("name", playlist.name);
            json.put("id", playlist.id);
            json.put("source", playlist.source);
            json.put("folder", playlist.folder);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("expansionMode", playlist.expansionMode != null ? playlist.expansionMode.name() : null);
            // An out-of-range index is saved as "no current item".
            json.put("currentIndex", playlist.isValidIndex(playlist.currentIndex) ? playlist.currentIndex : -1);

            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject jsonItem = new JSONObject();

                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("url", item.url);
                jsonItem.put("type", item.type != null ? item.type.name() : null);
                items.put(jsonItem);
            }
            json.put("items", items);

            if (isValidOrder(playlist.shuffleOrder, playlist.size())) {
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
                json.put("shuffleOrder", order);
            }
            return json;
        }

        /**
         * Throws JSONException or IllegalArgumentException (an unknown enum name) for content
         * that is not a playlist this class wrote.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            if (json.getInt("version") != VERSION) {
                throw new JSONException("Unknown playlist file version");
            }
            Playlist playlist = new Playlist();

            playlist.timestamp = json.getLong("timestamp");
            playlist.name = optString(json, "name");
            playlist.id = optString(json, "id");
            playlist.source = optString(json, "source");
            playlist.folder = optString(json, "folder");
            playlist.author = optString(json, "author");
            playlist.artwork = optString(json, "artwork");
            playlist.description = optString(json, "description");
            playlist.category = optString(json, "category");
            if (!json.isNull("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            if (!json.isNull("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (!json.isNull("expansionMode")) {
                playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            }

            JSONArray items = json.getJSONArray("items");
            ArrayList<AudioItem> list = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem();

                item.title = optString(jsonItem, "title");
                item.description = optString(jsonItem, "description");
                item.artist = optString(jsonItem, "artist");
                item.album = optString(jsonItem, "album");
                item.year = optString(jsonItem, "year");
                item.url = optString(jsonItem, "url");
                item.type = AudioItem.Type.valueOf(jsonItem.getString("type"));
                list.add(item);
            }
            playlist.items = list;

            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                ArrayList<Integer> shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
                if (!isValidOrder(shuffleOrder, list.size())) {
                    throw new JSONException("Bad shuffle order");
                }
                playlist.shuffleOrder = shuffleOrder;
            }

            int currentIndex = json.optInt("currentIndex", -1);
            if (currentIndex < -1 || currentIndex >= list.size()) {
                throw new JSONException("Bad current index");
            }
            playlist.currentIndex = currentIndex;
            return playlist;
        }

        /**
         * The string at key, null when it is missing or JSON null.
         */
        private static String optString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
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
         * one item per entry of the arrays (types are AudioItem.Type names; an unknown name
         * throws IllegalArgumentException). Arrays of different lengths give no items. When done
         * the builder is LOADED with timestamp now; a cancel stops it in state CANCELLED.
         */
        Playlist.Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder();

            builder.id = id;
            builder.name = name;
            builder.author = author;
            builder.artwork = artwork;
            builder.description = description;
            builder.category = category;
            builder.state = Builder.State.LOADING;
            if (!moveState(ExpanderState.PENDING, ExpanderState.EXPANDING)) {
                builder.state = Builder.State.CANCELLED;
                return builder;
            }

            builder.items = new ArrayList<>();
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        builder.state = Builder.State.CANCELLED;
                        return builder;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.file = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    builder.items.add(itemBuilder.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            if (moveState(ExpanderState.EXPANDING, ExpanderState.DONE)) {
                builder.state = Builder.State.LOADED;
            } else {
                builder.state = Builder.State.CANCELLED;
            }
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

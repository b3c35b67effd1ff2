package com.BrimeVik.munroe;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps audio urls to their CacheItem. Cached files live in the public Music folder and entries
 * store only the file name inside it. Every member is synchronized on the map, because the cache
 * services read and write maps on their worker threads; listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told of the outcome of a file delete the map makes itself, when an entry moves to another
     * file or a merge drops a duplicate file.
     */
    interface DeleteCallback {
        /**
         * deleted is the result of File.delete: false when the file could not be removed.
         */
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * A shared empty map.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    volatile DeleteCallback deleteListener;
    /**
     * Told of every status change, including the ones a merge makes.
     */
    volatile AudioCacheApi.StatusCallback statusListener;

    /**
     * LinkedHashMap keeps insertion order, so write saves entries in the order they were added and
     * read restores that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap() {
    }

    AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    /**
     * A copy of the entry for url, or CacheItem.empty() when there is none. Changing the copy does
     * not change the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Copied so that callers cannot change an entry outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * NONE when the url has no entry.
     */
    public synchronized CacheItem.EntryStatus getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.EntryStatus.NONE;
    }

    /**
     * Creates the entry when missing (unless the status is NONE) and tells statusListener when
     * the status changes.
     */
    public void setStatus(String url, CacheItem.EntryStatus status) {
        synchronized (this) {
            // Setting NONE on a missing url creates nothing.
            CacheItem item = entry(url, status != CacheItem.EntryStatus.NONE);
            // An unchanged status makes no change and sends no callback.
            if (item == null || item.status == status) {
                return;
            }
            item.status = status;
        }
        // Called after leaving the lock, so the listener can call back into this map.
        notifyStatus(url, status);
    }

    /**
     * Sets the downloaded (pinned) flag. A missing entry is created only to set the flag.
     */
    public synchronized void setDownloaded(String url, boolean downloaded) {
        // Clearing the flag of a missing url creates nothing.
        CacheItem item = entry(url, downloaded);
        if (item != null) {
            item.pinned = downloaded;
        }
    }

    /**
     * Stores the playback progress. A missing entry is created only for a non-zero progress.
     */
    public synchronized void setProgress(String url, int progress) {
        CacheItem item = entry(url, progress != 0);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * True when the url has an entry with a file name. The file itself may be missing.
     */
    public synchronized boolean containsFile(String url) {
        CacheItem item = items.get(url);
        return item != null && item.fileName.length() > 0;
    }

    /**
     * The full path of the url's file ("" when its entry has none). A key without an entry is
     * taken as a file name in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For example, an unknown key "song.mp3" gives <Music folder>/song.mp3. An entry with an
        // empty file name gives "".
        String name = item != null ? item.fileName : key;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The cache folder: the public Music folder.
     */
    public String getDirectory() {
        // Not synchronized: it reads no map state.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A new file name for url in the cache folder: AudioItem.filenameOf(url) without query,
     * numbered ("name-1.mp3", ...) until no file of that name exists and no other entry uses it.
     */
    public synchronized String createFilePath(String url) {
        String name = AudioItem.filenameOf(url).split("[?#]", 2)[0];
        int dot = name.lastIndexOf('.');
        // dot > 0: a leading dot counts as part of the name. So ".mp3" has no extension and
        // becomes ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Each try starts again from base, giving "song-2" rather than "song-1-2". Other entries'
        // names are compared ignoring case.
        for (int n = 1; new File(getDirectory(), name).exists() || isUsedByOther(name, url); n++) {
            name = base + "-" + n + extension;
        }
        return name;
    }

    /**
     * Stores the file of url (a file name, or a path of which only the name is kept). When the
     * entry had another file that still exists and no other entry uses, that file is deleted and
     * deleteListener is told.
     */
    public void setFilePath(String url, String path) {
        // Only the name is stored. The folder is always getDirectory().
        String name = new File(path).getName();
        File oldFile = null;
        synchronized (this) {
            // The entry is always created.
            CacheItem item = entry(url, true);
            String oldName = item.fileName;
            item.fileName = name;
            // The old file is kept when it is the new file or when another entry names it.
            if (oldName.length() > 0 && !oldName.equals(name) && !isUsedByOther(oldName, url)) {
                oldFile = new File(getDirectory(), oldName);
            }
        }
        // The check and delete run outside the lock, so the listener can call back into the map.
        if (oldFile != null && oldFile.exists()) {
            deleteFile(url, oldFile.getPath());
        }
    }

    /**
     * Copies the entries of other into this map. For a url in both maps, the entry of other
     * wins, as other is the map that was in use; when it has no file, or its file is gone (and
     * not being downloaded) while this map's file exists, this map's file (and flag) is kept. A
     * file that a merge leaves unused is deleted and deleteListener is told. statusListener hears
     * of changed statuses.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<String> changedUrls = new ArrayList<>();
        List<String[]> unusedFiles = new ArrayList<>();
        synchronized (this) {
            // A snapshot of other, so this map is never locked together with other's lock and it
            // gets copies, not other's objects.
            for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
                String url = entry.getKey();
                CacheItem merged = entry.getValue();
                // The entry of other replaces this map's own. mine is what this map had before.
                CacheItem mine = items.put(url, merged);
                // A url new to this map counts as having been NONE.
                if (merged.status != (mine != null ? mine.status : CacheItem.EntryStatus.NONE)) {
                    changedUrls.add(url);
                }
                // Nothing to reconcile when this map had no file, or both entries name the same
                // file.
                if (mine == null || mine.fileName.length() == 0 || mine.fileName.equals(merged.fileName)) {
                    continue;
                }
                boolean mineExists = new File(getDirectory(), mine.fileName).exists();
                boolean theirsExists = merged.fileName.length() > 0 && new File(getDirectory(), merged.fileName).exists();
                // A download under way writes their file, so it keeps its name.
                boolean theirsDownloading = merged.status == CacheItem.EntryStatus.QUEUED
                        || merged.status == CacheItem.EntryStatus.DOWNLOADING;
                // Their file is lost (no name, or gone and not being written) while mine is on
                // disk. For example, mine "a.mp3" exists and theirs "a-1.mp3" is missing and
                // DOWNLOADED: the entry keeps "a.mp3" and mine's pinned flag.
                if (merged.fileName.length() == 0 || (!theirsExists && !theirsDownloading && mineExists)) {
                    merged.fileName = mine.fileName;
                    merged.pinned = mine.pinned;
                } else if (theirsExists && mineExists) {
                    unusedFiles.add(new String[]{url, mine.fileName});
                }
            }
        }
        for (String[] unused : unusedFiles) {
            String path = null;
            synchronized (this) {
                // Checked again with every entry counted (null url), so a file that any url still
                // names is kept.
                if (!isUsedByOther(unused[1], null)) {
                    path = new File(getDirectory(), unused[1]).getPath();
                }
            }
            if (path != null) {
                deleteFile(unused[0], path);
            }
        }
        for (String url : changedUrls) {
            // Sends the status as it is now, which may have changed since the merge.
            notifyStatus(url, getStatus(url));
        }
    }

    /**
     * Reads the entries written by write. Listeners are not told.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        // Entries are added to this map, and existing urls are overwritten. A count of 0 or less
        // reads no entries.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for an unknown status name.
            item.status = CacheItem.EntryStatus.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            items.put(url, item);
        }
    }

    /**
     * Writes a snapshot of the entries: count, then per entry url, file name, status name,
     * downloaded flag and progress.
     */
    public void write(DataOutputStream out) throws IOException {
        // Written from a snapshot, so the lock is not held during I/O and the count matches the
        // entries written.
        Map<String, CacheItem> entries = snapshot();
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    @Override
    public synchronized String toString() {
        return "AudioCacheMap" + items;
    }

    /**
     * Each CacheItem is copied, so callers can change them without touching the map.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /** Called with the lock held. The entry of url, created when missing and create is set. */
    private CacheItem entry(String url, boolean create) {
        CacheItem item = items.get(url);
        if (item == null && create) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(String url, CacheItem.EntryStatus status) {
        // Read once into a local, so a listener cleared by another thread between check and call
        // is not called as null.
        AudioCacheApi.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    private void deleteFile(String url, String path) {
        boolean deleted = new File(path).delete();
        DeleteCallback listener = deleteListener;
        if (listener != null) {
            listener.onDeleted(url, path, deleted);
        }
    }

    /** Called with the lock held. A null url counts every entry. */
    private boolean isUsedByOther(String fileName, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Names are compared ignoring case, so "Song.mp3" and "song.mp3" count as one file.
            if (!entry.getKey().equals(url) && fileName.equalsIgnoreCase(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}

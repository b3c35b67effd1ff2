package com.BrimeVik.munroe;

import android.net.Uri;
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
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * A shared placeholder that never changes: setters and merges into it are ignored.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null, true);

    /** "ACM1", the first int of a written map. */
    private static final int MAGIC = 0x41434D31;
    private static final int VERSION = 1;
    /** Characters that a file name in the shared storage must not contain. */
    private static final String ILLEGAL_NAME_CHARS = "\\/:*?\"<>|";
    private static final int MAX_NAME_LENGTH = 120;

    volatile DeleteCallback deleteListener;
    /**
     * Told of every status change, including the ones a merge makes.
     */
    volatile AudioCacheApi.StatusCallback statusListener;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private final boolean readOnly;

    AudioCacheMap() {
        this(null, false);
    }

    AudioCacheMap(DeleteCallback deleteListener) {
        this(deleteListener, false);
    }

    private AudioCacheMap(DeleteCallback deleteListener, boolean readOnly) {
        this.deleteListener = deleteListener;
        this.readOnly = readOnly;
    }

    public synchronized boolean hasEntry(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * A copy of the entry for url, or CacheItem.empty() when there is none. Changing the copy does
     * not change the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * NONE when the url has no entry.
     */
    public synchronized CacheItem.EntryStatus getStatus(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.status : CacheItem.EntryStatus.NONE;
    }

    /**
     * Creates the entry when missing (unless the status is NONE) and tells statusListener when
     * the status changes.
     */
    public void setStatus(String url, CacheItem.EntryStatus status) {
        if (readOnly || url == null || url.length() == 0) {
            return;
        }
        if (status == null) {
            status = CacheItem.EntryStatus.NONE;
        }
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item == null) {
                if (status == CacheItem.EntryStatus.NONE) {
                    return;
                }
                item = new CacheItem();
                items.put(url, item);
            } else if (item.status == status) {
                return;
            }
            item.status = status;
        }
        notifyStatus(url, status);
    }

    /**
     * Sets the downloaded (pinned) flag. A missing entry is created only to set the flag.
     */
    public void setDownloaded(String url, boolean downloaded) {
        if (readOnly || url == null || url.length() == 0) {
            return;
        }
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item == null) {
                if (!downloaded) {
                    return;
                }
                item = new CacheItem();
                items.put(url, item);
            }
            item.pinned = downloaded;
        }
    }

    /**
     * Stores the playback progress. A missing entry is created only for a non-zero progress.
     */
    public void setProgress(String url, int progress) {
        if (readOnly || url == null || url.length() == 0) {
            return;
        }
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item == null) {
                if (progress == 0) {
                    return;
                }
                item = new CacheItem();
                items.put(url, item);
            }
            item.progress = progress;
        }
    }

    /**
     * True when the url has an entry with a file name. The file itself may be missing.
     */
    public synchronized boolean containsFile(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The full path of the url's file ("" when its entry has none). A key without an entry that
     * is a plain file name (no separator) gives the path of that name in the cache folder;
     * anything else gives "".
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null) {
            if (item.fileName == null || item.fileName.length() == 0) {
                return "";
            }
            return new File(getDirectory(), item.fileName).getPath();
        }
        if (key.indexOf('/') < 0 && key.indexOf('\\') < 0) {
            return new File(getDirectory(), key).getPath();
        }
        return "";
    }

    /**
     * The cache folder: the public Music folder.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A new file name for url in the cache folder: AudioItem.filenameOf(url) without query,
     * decoded and cleaned of characters the storage refuses, then numbered ("name-1.mp3", ...)
     * until no file of that name exists and no other entry uses it.
     */
    public synchronized String createFilePath(String url) {
        String name = cleanFileName(AudioItem.filenameOf(url));
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String directory = getDirectory();
        for (int n = 0; n < 10000; n++) {
            String candidate = n == 0 ? name : base + "-" + n + extension;
            if (!isNameTaken(candidate, url, directory)) {
                return candidate;
            }
        }
        return base + "-" + System.currentTimeMillis() + extension;
    }

    /**
     * Stores the file of url (a file name, or a path of which only the name is kept). When the
     * entry had another file that still exists and no other entry uses, that file is deleted and
     * deleteListener is told.
     */
    public void setFilePath(String url, String path) {
        if (readOnly || url == null || url.length() == 0) {
            return;
        }
        String name = nameOf(path);
        String oldPath = null;
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item == null) {
                if (name.length() == 0) {
                    return;
                }
                item = new CacheItem();
                items.put(url, item);
            }
            String oldName = item.fileName;
            item.fileName = name;
            if (oldName != null && oldName.length() > 0 && !oldName.equals(name) && !isUsedByOther(oldName, url)) {
                File oldFile = new File(getDirectory(), oldName);
                if (oldFile.exists()) {
                    oldPath = oldFile.getPath();
                }
            }
        }
        if (oldPath != null) {
            deleteFile(url, oldPath);
        }
    }

    /**
     * Copies the entries of other into this map. For a url in both maps, the entry of other
     * wins, as other is the map that was in use; when it has no file, or its file is gone (and
     * not being downloaded) while this map's file exists, this map's file (and flag) is kept. A file that a merge leaves
     * unused is deleted and deleteListener is told. statusListener hears of changed statuses.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (readOnly || other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs = other.snapshot();
        List<String> changedUrls = new ArrayList<>();
        List<String[]> unusedFiles = new ArrayList<>();
        synchronized (this) {
            String directory = getDirectory();
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String url = entry.getKey();
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(url);
                if (mine == null) {
                    items.put(url, their);
                    if (their.status != CacheItem.EntryStatus.NONE) {
                        changedUrls.add(url);
                    }
                    continue;
                }
                CacheItem merged = new CacheItem(their);
                boolean mineHasFile = mine.fileName.length() > 0;
                boolean theirHasFile = their.fileName.length() > 0;
                if (mineHasFile && !theirHasFile) {
                    merged.fileName = mine.fileName;
                    merged.pinned = mine.pinned;
                } else if (mineHasFile && !mine.fileName.equals(their.fileName)) {
                    File mineFile = new File(directory, mine.fileName);
                    boolean theirFileExists = new File(directory, their.fileName).exists();
                    // A download under way writes their file, so it keeps its name.
                    boolean theirDownloading = their.status == CacheItem.EntryStatus.QUEUED
                            || their.status == CacheItem.EntryStatus.DOWNLOADING;
                    if (!theirFileExists && !theirDownloading && mineFile.exists()) {
                        merged.fileName = mine.fileName;
                        merged.pinned = mine.pinned;
                    } else if (theirFileExists && mineFile.exists()) {
                        unusedFiles.add(new String[]{url, mine.fileName});
                    }
                }
                if (merged.status != mine.status) {
                    changedUrls.add(url);
                }
                items.put(url, merged);
            }
        }
        for (String[] unused : unusedFiles) {
            String path = null;
            synchronized (this) {
                if (!isUsedByOther(unused[1], null)) {
                    path = new File(getDirectory(), unused[1]).getPath();
                }
            }
            if (path != null) {
                deleteFile(unused[0], path);
            }
        }
        for (String url : changedUrls) {
            notifyStatus(url, getStatus(url));
        }
    }

    /**
     * Replaces the entries with the ones written by write. Listeners are not told.
     */
    public void read(DataInputStream in) throws IOException {
        if (readOnly) {
            throw new IllegalStateException("EMPTY_CACHE cannot be read into");
        }
        if (in.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("Unknown audio cache version " + version);
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Bad entry count " + count);
        }
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.status = statusOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            if (url.length() > 0) {
                loaded.put(url, item);
            }
        }
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes a snapshot of the entries: MAGIC, VERSION, count, then per entry url, file name,
     * status name, downloaded flag and progress.
     */
    public void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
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

    private synchronized Map<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    private void notifyStatus(String url, CacheItem.EntryStatus status) {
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
            if ((url == null || !entry.getKey().equals(url)) && fileName.equalsIgnoreCase(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Called with the lock held. */
    private boolean isNameTaken(String candidate, String url, String directory) {
        return new File(directory, candidate).exists() || isUsedByOther(candidate, url);
    }

    private static CacheItem.EntryStatus statusOf(String name) {
        try {
            return CacheItem.EntryStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.EntryStatus.NONE;
        }
    }

    private static String nameOf(String path) {
        if (path == null) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Drops query and fragment, decodes %-escapes and replaces characters the shared storage
     * refuses. An empty result becomes "audio".
     */
    private static String cleanFileName(String raw) {
        String name = raw != null ? raw : "";
        int cut = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        if (query >= 0) {
            cut = query;
        }
        if (fragment >= 0 && fragment < cut) {
            cut = fragment;
        }
        name = Uri.decode(name.substring(0, cut));
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            builder.append(c < ' ' || ILLEGAL_NAME_CHARS.indexOf(c) >= 0 ? '_' : c);
        }
        name = builder.toString().trim();
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name.length() > MAX_NAME_LENGTH) {
            int dot = name.lastIndexOf('.');
            String extension = dot > 0 && name.length() - dot <= 10 ? name.substring(dot) : "";
            name = name.substring(0, MAX_NAME_LENGTH - extension.length()) + extension;
        }
        if (name.length() == 0) {
            name = "audio";
        }
        return name;
    }
}

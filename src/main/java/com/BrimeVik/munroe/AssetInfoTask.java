package com.BrimeVik.munroe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio file in the assets: the bitrate (kbit/s, as the stats page gives
 * it) and the title, artist and album joined as the description. The result is
 * {@link TrackResult#none()} when the file has none of them. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    /** Put between the title, artist and album in the description. */
    private static final String SEPARATOR = " - ";

    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... descriptors) {
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return TrackResult.none();
        }
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            int bitrate = parseBitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            StringBuilder description = new StringBuilder();
            append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            if (bitrate <= 0 && description.length() == 0) {
                return TrackResult.none();
            }
            TrackResult result = new TrackResult();
            result.bitrate = Math.max(bitrate, 0);
            result.description = description.toString();
            return result;
        }
        catch (RuntimeException e) {
            // The file is not a media file the retriever can read: it has no metadata to show.
            return TrackResult.none();
        }
        finally {
            release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                // Nothing more to do with a descriptor that cannot be closed.
            }
        }
    }

    /** The bitrate in kbit/s from the retriever's bit/s text, or 0 when absent or unreadable. */
    private static int parseBitrate(String bitsPerSecond) {
        if (bitsPerSecond == null) {
            return 0;
        }
        try {
            return (int) Math.round(Long.parseLong(bitsPerSecond.trim()) / 1000.0);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Appends a non-blank value to the description, after a separator when it is not empty. */
    private static void append(StringBuilder description, String value) {
        if (value == null) {
            return;
        }
        String text = value.trim();
        if (text.length() == 0) {
            return;
        }
        if (description.length() > 0) {
            description.append(SEPARATOR);
        }
        description.append(text);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception e) {
            // Newer platforms declare an IOException here; the retriever is gone either way.
        }
    }
}

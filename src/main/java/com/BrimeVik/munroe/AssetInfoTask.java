package com.BrimeVik.munroe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of an audio file in the assets: the bitrate (kbit/s, as the stats page gives
 * it) and the title, artist and album joined as the description. The result is
 * {@link TrackResult#none()} when the file has none of them. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read and closed.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            String bits = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever gives bits per second. For example, "128000" gives 128 and "127600"
            // rounds to 128. No bitrate gives 0. A non-numeric value throws NumberFormatException,
            // which the RuntimeException catch below handles.
            int bitrate = bits != null ? (int) Math.round(Long.parseLong(bits) / 1000.0) : 0;
            StringBuilder description = new StringBuilder();
            append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            // Nothing worth showing gives the same result as an unreadable file.
            if (bitrate == 0 && description.length() == 0) {
                return TrackResult.none();
            }
            TrackResult result = new TrackResult();
            result.bitrate = bitrate;
            result.description = description.toString();
            return result;
        }
        catch (RuntimeException e) {
            // The file is not a media file the retriever can read: it has no metadata to show.
            return TrackResult.none();
        }
        finally {
            // Runs on every path, including the early returns.
            try {
                retriever.release();
                descriptor.close();
            }
            catch (Exception e) {
                // Both are done with either way.
            }
        }
    }

    /** Appends a non-empty value to the description, after " - " when it is not empty. */
    private static void append(StringBuilder description, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        // For example, title "A" and artist "B" give "A - B". A missing artist gives just "A".
        if (description.length() > 0) {
            description.append(" - ");
        }
        description.append(value);
    }
}

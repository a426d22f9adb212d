package com.lannerel.lilxan;

import java.io.IOException;

/**
 * A stream's status as a Shoutcast v1 server reports it in 7.html.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for no metadata; callers compare against it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page's body. The song
     * title may hold commas. Fewer fields or a field that is not a number throw IOException.
     */
    static StreamMetadata fromSevenHtml(String html) throws IOException {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("7.html has " + fields.length + " fields, not 7");
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("7.html holds a field that is not a number", e);
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}

package com.lannerel.lilxan;

import java.io.IOException;

/**
 * Checks that a remote file answers 200. A file carries no stream metadata.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(IcecastInfo.StatusHandler handler) {
        super(handler);
    }

    @Override
    protected StreamMetadata lookUp(String fileUrl) throws IOException {
        fetch(fileUrl, "HEAD");
        return StreamMetadata.empty();
    }
}

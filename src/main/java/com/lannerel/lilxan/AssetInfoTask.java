package com.lannerel.lilxan;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that an asset can be read. An asset carries no stream metadata.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(IcecastInfo.StatusHandler handler) {
        super(handler);
    }

    @Override
    protected StreamMetadata lookUp(AssetFileDescriptor asset) throws IOException {
        try (InputStream in = asset.createInputStream()) {
            if (in.read() == -1) {
                throw new IOException("The asset is empty");
            }
        }
        return StreamMetadata.empty();
    }
}

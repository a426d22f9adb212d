/*
 * Hands metadata fetched for one item to the owner's showTrackInfo; an error stores its HTML in
 * the owner's lastErrorHtml, but only for error types -3 and -1, and every other type is ignored.
 */
package com.lannerel.lilxan;

final class Audio498455_MetadataListener implements MetadataFetchTask.Listener {
    final Audio498454 owner;
    final AudioItem item;

    Audio498455_MetadataListener(final Audio498454 owner,
                   final AudioItem info) {
        this.owner = owner;
        this.item = info;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        if (errorType == -3
                || errorType == -1) {
            this.owner.lastErrorHtml = html;
        }
    }
}

/*
 * Forwards stream metadata fetched for one item to the owning Audio498454 through showTrackInfo;
 * on failure it stores the returned HTML on the owner, but only for error types -3 and -1, and
 * drops every other type.
 */
package com.lannerel.lilxan;

final class Audio498454_MetadataListener implements MetadataFetchTask.Listener {
  final Audio498454 owner;
  final AudioItem item;

  Audio498454_MetadataListener(Audio498454 audio,
             AudioItem item) { this.owner = audio;
                               this.item = item;
                             }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int errorType) {
    if (errorType == -3 ||
        errorType == -1) {
      owner.lastErrorHtml = html;
    }
  }
}

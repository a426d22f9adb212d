/*
 * Fills the owner's track-info fields from a lookup result and shows dialog 2: artist, album and
 * year come from the TrackInfo or are emptied when it is null, while title and description always
 * come from the item and shoutcast is cleared.
 */
package com.lannerel.lilxan;

final class Audio498454_TrackInfoListener implements TrackInfoListener {
  final Audio498454 owner;
  final AudioItem item;

  Audio498454_TrackInfoListener(Audio498454 audio,
             AudioItem item) { this.owner = audio;
                               this.item = item;
                             }
  @Override

  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;

    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}

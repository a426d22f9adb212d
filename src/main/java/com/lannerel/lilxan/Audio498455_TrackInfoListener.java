/*
 * Fills the owner's track-info fields for one playlist item from the result of a track-info
 * lookup, then shows the owner's dialog 2. Title and description come from the item, and artist,
 * album and year come from the result.
 */
package com.lannerel.lilxan;

final class Audio498455_TrackInfoListener implements TrackInfoListener {
    final Audio498454 owner;
    final AudioItem item;

    Audio498455_TrackInfoListener(Audio498454 owner,
                   AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
        // year are set to empty strings, never null.
        this.owner.removeDialog(3);
        // The fields are reset before any of them is written, so nothing from an earlier track
        // survives, and shoutcast is always cleared.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}

/*
 * Resets the owner's track info and shows dialog 2 with just the item's title and description,
 * blanking artist, album, year and shoutcast; prepareTrackInfoDialog runs before these fields are
 * assigned, and updateTrackInfoFields pushes them afterwards.
 */
package com.lannerel.lilxan;

final class Audio498455_ShowTrackInfo implements Runnable {
    final Audio498454 owner;
    final AudioItem item;

    Audio498455_ShowTrackInfo(Audio498454 owner,
                   AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

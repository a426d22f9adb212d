/*
 * Shows dialog 2 on the owner for one item with only its title and description, blanking artist,
 * album, year and shoutcast; it calls removeDialog and showDialog, so it must run on the UI
 * thread.
 */
package com.lannerel.lilxan;

final class Audio498454_ShowTrackInfo implements Runnable {
  final Audio498454 owner;
  final AudioItem item;

  Audio498454_ShowTrackInfo(Audio498454 audio,
             AudioItem item) { this.owner = audio;
                               this.item = item;
                             }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

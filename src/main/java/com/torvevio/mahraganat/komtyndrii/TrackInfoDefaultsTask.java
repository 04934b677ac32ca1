/*
 * Shows the same track-info dialog as TrackInfoCallback but fills it only from the item's title
 * and description, leaving artist, album, year and shoutcast empty.
 */
package com.torvevio.mahraganat.komtyndrii;

final class TrackInfoDefaultsTask implements Runnable {
    final Audio570508 owner;
    final AudioItem item;

    TrackInfoDefaultsTask(Audio570508 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.setBusyClearCurrentDialog();
        // Unlike TrackInfoCallback, setBusy is called here before the fields are filled rather
        // than just before the dialog is shown.
        owner.setBusy();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateButtons();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }

}

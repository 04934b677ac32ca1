/*
 * Handles a track-info lookup result by filling the owning Audio570508's track-info fields from
 * the item and the result, then removing dialog 3 and showing dialog 2.
 */
package com.torvevio.mahraganat.komtyndrii;

final class TrackInfoCallback implements InfoCallback {
    final Audio570508 owner;
    final AudioItem item;

    TrackInfoCallback(Audio570508 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);

        owner.setBusyClearCurrentDialog();


        owner.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings, so the dialog shows them
        // blank.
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

        owner.updateButtons();
        // The flag is set before showDialog so the owner already knows track info is showing when
        // the dialog is built.
        owner.showingTrackInfo = true;
        owner.setBusy();
        owner.showDialog(2);

    }

}

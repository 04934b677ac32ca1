/*
 * Runnable that shows track info built only from the item: it removes dialog 3, cleans up the
 * active player, sets the title and description from the item with the other fields blank, stores
 * them, marks info as showing, and opens dialog 2.
 */
package com.torvevio.mahraganat.komtyndrii;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio570474 audio;

    TrackInfoFallback(Audio570474 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.cleanupActiveMediaPlayer();
        audio.setupTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.storeTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

/*
 * Callback that fills in the audio object's track info once lookup finishes, then removes dialog
 * 3, cleans up the active player, stores the fields and opens dialog 2. The title and description
 * always come from the item; only artist, album and year come from the result.
 */
package com.torvevio.mahraganat.komtyndrii;

final class TrackInfoLoadedCallback implements InfoCallback {
    final AudioItem item;
    final Audio570474 audio;

    TrackInfoLoadedCallback(Audio570474 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.cleanupActiveMediaPlayer();
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings rather than nulls for artist, album and year.
        if(info!=null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.storeTrackInfo();
        audio.showingTrackInfo = true;
        // Here setupTrackInfo runs after the fields are stored, just before dialog 2 opens.
        audio.setupTrackInfo();
        audio.showDialog(2);
    }
}

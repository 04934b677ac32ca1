/*
 * Passes the stream result for one item back to the owner, and keeps the HTML from responses that
 * have certain response codes.
 */
package com.torvevio.mahraganat.komtyndrii;

final class TrackStreamListener implements StreamResolver.ResultListener {
    final Audio570508 owner;
    final AudioItem item;

    TrackStreamListener(Audio570508 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        owner.handleStreamResult(item, streamStatus);
    }

    @Override
    public final void onResponse(String trackHtml, int responseCode) {
        // Only response codes -3 and -1 store the HTML; any other code leaves lastTrackHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1)
            this.owner.lastTrackHtml = trackHtml;
    }

}

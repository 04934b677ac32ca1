/*
 * Passes each resolver result, together with its item, to audio.handleStreamResult. Responses with
 * error code -3 or -1 save their message in lastBadHtml; responses with any other code are
 * ignored.
 */
package com.torvevio.mahraganat.komtyndrii;

final class TrackInfoPlaybackListener implements StreamResolver.ResultListener {
    final AudioItem item;
	final Audio570474 audio;
    
    TrackInfoPlaybackListener(Audio570474 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

    @Override
	public void onResult(StreamStatus result) {
        audio.handleStreamResult(item, result);
    }

    @Override
    public void onResponse(String message, int errorCode) {
        if(errorCode==-3 || errorCode==-1) {
            audio.lastBadHtml = message;
        }
    }
}

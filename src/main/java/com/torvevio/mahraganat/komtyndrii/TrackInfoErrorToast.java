/*
 * Runnable that removes dialog 3 on the given audio object and shows a long toast, using it as
 * context, saying track info could not be fetched.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio570474 audio;

    TrackInfoErrorToast(Audio570474 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

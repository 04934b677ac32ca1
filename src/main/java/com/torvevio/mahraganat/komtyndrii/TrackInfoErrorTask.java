/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the toast's Context.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio570508 owner;

    TrackInfoErrorTask(Audio570508 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

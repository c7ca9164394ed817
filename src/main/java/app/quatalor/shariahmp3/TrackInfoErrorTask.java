/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable, with the
 * player as Context.
 */
package app.quatalor.shariahmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1627289282_6bea6fb31d audioplayer;

    TrackInfoErrorTask(Audioplayer_1627289282_6bea6fb31d audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

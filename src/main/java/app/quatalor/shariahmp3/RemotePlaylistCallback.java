/*
 * Ties a player to one audio item for a PlaylistResultLoader; a delivered result is passed, with
 * that item, to the player's static playRemotePlaylist.
 */
package app.quatalor.shariahmp3;

final class RemotePlaylistCallback implements PlaylistResultLoader.ResultCallback {
    final Audioplayer_1627289282_6bea6fb31d audioplayer;
    final AudioItem item;

    RemotePlaylistCallback(Audioplayer_1627289282_6bea6fb31d audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1627289282_6bea6fb31d.playRemotePlaylist(this.audioplayer, this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message in lastErrorMessage; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.audioplayer.lastErrorMessage = message;
                return;
            default:
                return;
        }
    }
}

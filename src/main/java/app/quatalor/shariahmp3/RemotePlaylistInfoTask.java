/*
 * Runnable that resets the player's track info fields for an item with only a title and path,
 * rebuilds the info text and shows dialog 2.
 */
package app.quatalor.shariahmp3;

final class RemotePlaylistInfoTask implements Runnable {
    final Audioplayer_1627289282_6bea6fb31d audioplayer;
    final AudioItem item;

    RemotePlaylistInfoTask(Audioplayer_1627289282_6bea6fb31d audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3, the track info dialog and the track info reader are all cleared before the
        // fields are rewritten.
        this.audioplayer.removeDialog(3);
        Audioplayer_1627289282_6bea6fb31d.removeTrackInfoDialog(this.audioplayer);
        Audioplayer_1627289282_6bea6fb31d.cancelTrackInfoReader(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // No tag data is read here, so artist, album, genre and comment are set to empty strings,
        // not null.
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        // The text is built from the fields just set, so this call must follow them.
        Audioplayer_1627289282_6bea6fb31d.buildTrackInfoText(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        this.audioplayer.showDialog(2);
    }
}

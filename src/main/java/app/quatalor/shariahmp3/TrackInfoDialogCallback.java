/*
 * Callback that copies the tag data from one track info read into the player's info fields for an
 * item, builds the info text and shows dialog 2.
 */
package app.quatalor.shariahmp3;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_1627289282_6bea6fb31d audioplayer;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_1627289282_6bea6fb31d audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1627289282_6bea6fb31d.removeTrackInfoDialog(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // A null trackInfo sets artist, album and genre to empty strings, so buildTrackInfoText
        // never gets null from this path.
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoGenre = trackInfo.genre;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        // The comment is cleared in both branches; nothing from trackInfo is copied into it.
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1627289282_6bea6fb31d.buildTrackInfoText(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        // Here the reader is cancelled after the text is built, just before dialog 2 is shown.
        Audioplayer_1627289282_6bea6fb31d.cancelTrackInfoReader(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}

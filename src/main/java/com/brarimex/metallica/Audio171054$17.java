package com.brarimex.metallica;

final class Audio171054$17 implements SongInfoCallback {
    final Audio171054 outer;
    final AudioItem item;

    Audio171054$17(Audio171054 audio171054, AudioItem audioItem) {
        this.outer = audio171054;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(SongInfo songInfo) {
        // Dialog 3 is removed before the fields are filled; dialog 2 is shown last, after
        // showingTrackInfo is set.
        this.outer.removeDialog(3);
        Audio171054.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null SongInfo still shows the dialog, using empty strings rather than nulls for
        // artist, album and year.
        if (songInfo != null) {
            this.outer.trackInfoArtist = songInfo.artist;
            this.outer.trackInfoAlbum = songInfo.album;
            this.outer.trackInfoYear = songInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This path never has a Shoutcast value, so it is always blank.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio171054.updateTrackInfoFields(this.outer);
        this.outer.showingTrackInfo = true;
        Audio171054.resetTrackInfoFields(this.outer);
        this.outer.showDialog(2);
    }
}

package com.brarimex.metallica;

final class Audio171054$18 implements Runnable {
    final Audio171054 outer;
    final AudioItem item;

    Audio171054$18(Audio171054 audio171054, AudioItem audioItem) {
        this.outer = audio171054;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This path has only the item itself: title and description are filled and the other
        // fields are blanked.
        this.outer.removeDialog(3);
        Audio171054.clearTrackInfo(this.outer);
        // Here the reset runs before the fields are filled, not after the update.
        Audio171054.resetTrackInfoFields(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio171054.updateTrackInfoFields(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

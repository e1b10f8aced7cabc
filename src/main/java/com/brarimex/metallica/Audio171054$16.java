package com.brarimex.metallica;

final class Audio171054$16 implements MetadataFetchTask.Callback {
    final Audio171054 outer;
    final AudioItem item;

    Audio171054$16(Audio171054 audio171054, AudioItem audioItem) {
        this.outer = audio171054;
        this.item = audioItem;
    }

    @Override
    public final void onStats(StreamStats streamStats) {
        this.outer.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onRedirect(String redirectedUrl, int duration) {
        if (duration == -3 || duration == -1) {
            this.outer.lastUrl = redirectedUrl;
        }
    }
}

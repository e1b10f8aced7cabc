package com.brarimex.metallica;

import android.widget.Toast;

final class Audio171054$19 implements Runnable {
    final Audio171054 outer;

    Audio171054$19(Audio171054 audio171054) {
        this.outer = audio171054;
    }

    @Override
    public final void run() {
        // Remove dialog 3 so it isn't left open behind the toast; duration 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

// Stand-in for ExoPlayer (not served here): only the members the app calls. The player pulls the
// media source's data through its DataSource on a background thread and discards it; decoding and
// the audio device are not rebuilt.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}

// Stand-in for ExoPlayer (not served here): only the members the app calls. The player pulls the
// media source's data through its DataSource on a background thread and discards it; decoding and
// the audio device are not rebuilt.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}

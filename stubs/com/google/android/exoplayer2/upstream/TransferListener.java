// Stand-in for ExoPlayer (not served here): only the members the app calls. The player pulls the
// media source's data through its DataSource on a background thread and discards it; decoding and
// the audio device are not rebuilt.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}

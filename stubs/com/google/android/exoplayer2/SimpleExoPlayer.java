// Stand-in for ExoPlayer (not served here): only the members the app calls. The player pulls the
// media source's data through its DataSource on a background thread and discards it; decoding and
// the audio device are not rebuilt.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExtractorMediaSource source;
    private boolean playWhenReady;
    /** Each pull runs while its generation is current; a change ends it after its next read. */
    private volatile int generation;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        generation++;
        source = (ExtractorMediaSource) mediaSource;
        if (playWhenReady) {
            startPulling();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        generation++;
        if (playWhenReady) {
            startPulling();
        }
    }

    public void stop() {
        generation++;
        source = null;
    }

    private void startPulling() {
        if (source == null) {
            return;
        }
        final ExtractorMediaSource pulled = source;
        final int own = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSource dataSource = pulled.dataSourceFactory.createDataSource();
                byte[] buffer = new byte[4096];
                try {
                    dataSource.open(new DataSpec(pulled.uri));
                    while (own == generation && dataSource.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                        // The audio is discarded: no decoder or audio device here.
                    }
                } catch (final IOException e) {
                    if (own == generation) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Player.EventListener listener : listeners) {
                                    listener.onPlayerError(new ExoPlaybackException(e));
                                }
                            }
                        });
                    }
                } finally {
                    try {
                        dataSource.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "SimpleExoPlayer").start();
    }
}

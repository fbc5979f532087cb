// Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls; nothing ever loads.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Every load ends here: no fill, told on the main thread to the listener set by then. */
    static void failLater(final AdListenerSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.getAdListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    interface AdListenerSource {
        AdListener getAdListener();
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

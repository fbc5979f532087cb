/*
 * Splits a stream's raw metadata into title, artist, track and cover once, at construction.
 */
package com.melderia.libs.data

class StreamLiveInfo(val rawMetadata: Map<String, String>) {
    /**
     * Title, artist and track stay empty and cover stays null when StreamTitle is absent.
     */
    var title: String? = ""
        private set
    var artist: String? = ""
        private set
    var track: String? = ""
        private set
    var cover: String? = null
        private set

    init {
        if (rawMetadata.containsKey("StreamTitle")) {
            this.title = rawMetadata["StreamTitle"]
            if (!title.isNullOrEmpty()) {
                // StreamTitle is expected as "Artist - Track"
                val artistTrack = title!!.split(" - ".toRegex(), limit = 2).toTypedArray()
                if (artistTrack.isNotEmpty()) {
                    artist = artistTrack[0]
                    // Without a separator, artist gets the whole title and track stays empty.
                    if (artistTrack.size == 2)
                        this.track = artistTrack[1]
                }
            }
            // StreamUrl is only read when StreamTitle exists.
            if (rawMetadata.containsKey("StreamUrl")) {
                cover = rawMetadata["StreamUrl"]
                // An empty URL becomes null.
                if (cover == "") cover = null
            }
        }
    }
}

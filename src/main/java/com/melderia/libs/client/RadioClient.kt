package com.melderia.libs.client

import android.content.Context

import com.melderia.libs.client.model.SongBase
import com.melderia.libs.client.model.SongInfo
import com.melderia.libs.client.stream.Stream
import com.melderia.libs.data.DataRadioStation

// Main client for controlling the playing of radio station
// radioClient.Play(Radio Station Data)
class RadioClient(context: Context) {
    // Handles the streaming audio data from radio data
    val stream = Stream(context)

    // Information on the current song
    var currentSongProgress : Long = 0
        private set
    /**
     * Setting null is ignored, so the current song can never be cleared through this property.
     */
    var currentSong : SongBase? = null
        get() = field
        set(value)
        {
            if(value != null)
            {
                // The stream URL is switched before the song is stored, so stream and currentSong
                // always change together.
                stream.setStreamUrl(value.sourceString)
                field = value
            }
        }
    var songInfo : SongInfo? = null

    // True if we are currently playing audio
    var isPlaying : Boolean = false

    /**
     * Play currently does nothing with the station data.
     */
    fun Play(data : DataRadioStation)
    {
        //todo::Play data
    }

}

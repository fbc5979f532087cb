package com.melderia.myradio.view

import android.content.Context

import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melderia.myradio.R

/**
 * The play/pause button: the pause icon while playing, the play icon otherwise.
 */
class PlayPauseView(val context: Context, val fab: FloatingActionButton) {

    fun toggle(playing: Boolean) {
        val icon = if (playing) R.drawable.ic_pause_24dp else R.drawable.ic_play_arrow_24dp
        fab.setImageDrawable(ContextCompat.getDrawable(context, icon))
    }
}

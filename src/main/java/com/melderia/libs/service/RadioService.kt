/*
 * Drives playback of AppBase.radioClient's stream from two broadcasts registered in onCreate and
 * from player errors. Every change goes through setState, which calls the stream, records
 * isPlaying and the state, refreshes the notification and then tells the listeners. Clients bind
 * to get the service object and register for changes. Without a radioClient, setState does
 * nothing, and the player listener is added only if a client exists when the service is created.
 */
package com.melderia.libs.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.melderia.libs.app.AppBase
import com.melderia.libs.util.system.getNotificationManager
import com.melderia.myradio.R

/**
 * Plays the audio source of AppBase.radioClient's stream on the play_pause and stop broadcasts,
 * tells its listeners each change and shows a notification while a station plays or is paused.
 */
class RadioService : Service(), Player.EventListener {

    companion object {
        /**
         * These actions must match between the receiver's filter and the PendingIntents built here
         * and in the sleep timer.
         */
        const val ACTION_PLAY_PAUSE = "com.hahasoft.cool.radio.jazz.play_pause"
        const val ACTION_STOP = "com.hahasoft.cool.radio.jazz.stop"
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1
    }

    enum class State {
        PLAY,
        PAUSE,
        STOP,
        // The stream failed.
        ERROR
    }

    interface OnStateChangedListener {
        fun onStateChanged(state: State)
    }

    inner class ServiceBinder : Binder() {
        fun getService(): RadioService = this@RadioService
    }

    private val binder = ServiceBinder()
    private val listeners = ArrayList<OnStateChangedListener>()

    var state = State.STOP
        private set

    val isPlaying: Boolean
        get() = AppBase.radioClient?.isPlaying == true

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The toggle decides by the client's flag: if playing, it pauses; in any other
                // case, stopped and error included, it plays.
                ACTION_PLAY_PAUSE -> setState(if (isPlaying) State.PAUSE else State.PLAY)
                ACTION_STOP -> setState(State.STOP)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(ACTION_PLAY_PAUSE).apply { addAction(ACTION_STOP) }
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a receiver registered at runtime must say whether it is exported. Not
            // exported limits it to the app's own broadcasts, which is why every intent here sets
            // the package.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        AppBase.radioClient?.stream?.addListener(this)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    fun registerListener(listener: OnStateChangedListener) {
        // A listener added twice is kept once, so it hears each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unregisterListener(listener: OnStateChangedListener) {
        listeners.remove(listener)
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        // The stream is stopped as for STOP, but listeners are told ERROR.
        setState(State.ERROR)
    }

    private fun setState(state: State) {
        val client = AppBase.radioClient ?: return
        when (state) {
            State.PLAY -> client.stream.play()
            State.PAUSE -> client.stream.pause()
            else -> client.stream.stop()
        }
        // Only PLAY sets the flag, so PAUSE, STOP and ERROR all read as not playing.
        client.isPlaying = state == State.PLAY
        this.state = state
        updateNotification()
        // Listeners run over a copy, so they may unregister while being told.
        listeners.toList().forEach { it.onStateChanged(state) }
    }

    private fun updateNotification() {
        val manager = getNotificationManager()
        // STOP and ERROR remove the notification instead of showing one.
        if (state != State.PLAY && state != State.PAUSE) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        // Channels are needed from API 26 on, and this call repeats on every update.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW))
        }
        val app = AppBase.INSTANCE
        val playing = state == State.PLAY
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val toggle = PendingIntent.getBroadcast(this, 0, Intent(ACTION_PLAY_PAUSE).setPackage(packageName), flags)
        val open = PendingIntent.getActivity(this, 0, Intent(this, app.targetCls), flags)
        val song = AppBase.radioClient?.songInfo
        // The notification is ongoing only while playing, so a paused one can be swiped away. Its
        // single action sends ACTION_PLAY_PAUSE, with the pause icon while playing and the play
        // icon otherwise.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(app.appIcon!!)
                .setContentTitle(AppBase.data?.name)
                .setContentText(if (song == null) null else "${song.track} - ${song.artist}")
                .setContentIntent(open)
                .setOngoing(playing)
                .addAction(if (playing) app.pauseIcon!! else app.playIcon!!,
                        if (playing) app.pauseStr else app.playStr, toggle)
                .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}

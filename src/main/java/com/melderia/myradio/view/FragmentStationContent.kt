/*
 * Shows the selected radio station, its play state and the current track, and starts or pauses
 * playback from a play/pause button. Choosing a station goes through the dataRadioStation setter
 * into AppBase.data. Play runs PlayTask, which resolves the stream link in the background, builds
 * an ExtractorMediaSource whose data sources report back here, and then broadcasts a play/pause
 * intent to RadioService. Service state, stream metadata, album-art results and network changes
 * arrive through the listener callbacks and update the views. Those listeners are registered in
 * onCreateView and removed in onDestroyView, and all shared playback state lives in AppBase.
 */
package com.melderia.myradio.view

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melderia.libs.AlbumArtUtil
import com.melderia.libs.app.AppBase
import com.melderia.libs.client.model.SongBase
import com.melderia.libs.client.model.SongInfo
import com.melderia.libs.data.DataDownloader
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.data.IcyDataSource
import com.melderia.libs.data.RadioDataSourceFactory
import com.melderia.libs.data.ShoutcastInfo
import com.melderia.libs.data.StreamLiveInfo
import com.melderia.libs.service.RadioService
import com.melderia.libs.util.system.NetworkUtil
import com.melderia.myradio.R

class FragmentStationContent : Fragment(), AlbumArtUtil.Callback, TransferListener,
    IcyDataSource.IcyDataSourceListener, RadioService.OnStateChangedListener, NetworkUtil.OnNetworkListener {
    /**
     * Null until onCreateView wraps the floating action button, so every use goes through a safe
     * call.
     */
    var playPauseView: PlayPauseView? = null

    // Last playing station's id
    var playingID: String = ""
    /**
     * Holds the last link resolution so that Play can refuse to start a second one while it is
     * still RUNNING.
     */
    private var playTask: AsyncTask<Void?, Void?, String?>? = null
    /**
     * Set from stream metadata only when both the track and the artist are non-empty.
     */
    var titleText: String? = ""
    var contentText: String? = ""
    /**
     * Has no backing field: reads and writes go straight to AppBase.data, which other code shares.
     */
    var dataRadioStation: DataRadioStation?
        get() = AppBase.data
        set(dataRadioStation) {
            // A null station leaves the current one and its UI unchanged.
            if (dataRadioStation == null) {
                return
            } else {
                // Without a network the station is not stored at all; only the no-network message
                // is shown.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    showUINetworkNotPresent(true)
                    return
                }
            }

            AppBase.data = dataRadioStation
            // Clears the previous station's track so updateSongUI shows a blank title until new
            // metadata arrives.
            AppBase.radioClient?.songInfo = null
            updateUI(dataRadioStation)
            // Choosing another station while playing stops playback, so the user must start the
            // new station explicitly. At a start the service may not be bound yet: nothing plays.
            if (AppBase.service?.isPlaying == true) {
                Stop()
            }
        }

    /**
     * Service callback that syncs the button and the station line with the service state; it does
     * nothing while no station is selected.
     */
    @SuppressLint("SetTextI18n")
    override fun onStateChanged(state: RadioService.State) {
        if (AppBase.data == null) {
            return
        }

        if (state == RadioService.State.PLAY) {
            playPauseView?.toggle(true)
            setTextStation(R.string.player_playing, AppBase.data!!)
        } else if (state == RadioService.State.PAUSE) {
            setTextStation(R.string.player_stopped, AppBase.data!!)
            playPauseView?.toggle(false)
        } else if (state == RadioService.State.STOP) {
            setTextStation(R.string.player_paused, AppBase.data!!)
            playPauseView?.toggle(false)
        } else {
            // Any other state is shown as a lost network, with the button reset to its idle look.
            playPauseView?.toggle(false)
            showUINetworkNotPresent(true)
        }
    }

    /**
     * The data-source callbacks below do their UI work through the main looper rather than
     * directly.
     */
    override fun onDataSourceConnected() {
        Log.d("kid", "onDataSourceConnected")
        Handler(Looper.getMainLooper()).post { checkForNetwork() }
    }

    override fun onDataSourceConnectionLost() {
        Log.d("kid", "onDataSourceConnectionLost")
    }

    override fun onDataSourceConnectionLostIrrecoverably() {
        Log.d("kid", "onDataSourceConnectionLostIrrecoverably")
        Handler(Looper.getMainLooper()).post { checkForNetwork() }
    }

    /**
     * The arrival of Shoutcast info is treated as the end of loading, so the progress bar is
     * hidden then.
     */
    override fun onDataSourceShoutcastInfo(shoutcastInfo: ShoutcastInfo) {
        Log.d("kid", "onDataSourceShoutcastInfo")
        Handler(Looper.getMainLooper()).post { showLoadingUI(false) }
    }

    /**
     * Turns stream metadata into the radio client's SongInfo and requests album art; the texts
     * follow later, in onAlbumArtReady or onAlbumArtFailed.
     */
    override fun onDataSourceStreamLiveInfo(streamLiveInfo: StreamLiveInfo) {
        // For example, track "Song A" and artist "Band B" store SongInfo(station name, "Band B",
        // "Song A", "Song A"), which updateSongUI later shows as "Song A - Band B". If either
        // field is empty, the station's short details take the artist slot.
        if (streamLiveInfo.track != "" && streamLiveInfo.artist != "") {
            titleText = streamLiveInfo.track
            contentText = streamLiveInfo.artist
            AppBase.radioClient!!.songInfo = SongInfo(
                AppBase.data?.name,
                streamLiveInfo.artist,
                streamLiveInfo.track,
                streamLiveInfo.track
            )
        } else {
            AppBase.radioClient!!.songInfo = SongInfo(
                AppBase.data?.name,
                AppBase.data?.getShortDetails(AppBase.INSTANCE),
                "",
                AppBase.data?.name
            )
        }

        // A cover sent by the stream wins; otherwise the art comes from the current song, whose
        // albumArtUrl PlayTask set to the station icon.
        if (streamLiveInfo.cover != null) {
            AlbumArtUtil.updateAlbumArt(AppBase.INSTANCE, streamLiveInfo.cover)
        } else {
            AlbumArtUtil.updateAlbumArt(AppBase.INSTANCE, AppBase.radioClient?.currentSong)
        }
    }

    override fun onTransferInitializing(source: DataSource?, dataSpec: DataSpec?, isNetwork: Boolean) {
        Log.d("kid", "onTransferInitializing")
    }

    override fun onTransferStart(source: DataSource?, dataSpec: DataSpec?, isNetwork: Boolean) {
        Log.d("kid", "onTransferStart")
    }

    override fun onBytesTransferred(
        source: DataSource?,
        dataSpec: DataSpec?,
        isNetwork: Boolean,
        bytesTransferred: Int
    ) {
    }

    override fun onDataSourceBytesRead(buffer: ByteArray, offset: Int, length: Int) {

    }

    override fun onTransferEnd(source: DataSource?, dataSpec: DataSpec?, isNetwork: Boolean) {
        Log.d("kid", "onTransferEnd")
    }

    /**
     * requireView throws if the view has been destroyed, so this depends on onDestroyView
     * unregistering this listener.
     */
    override fun onAlbumArtReady(bitmap: Bitmap) {
        requireView()
            .findViewById<ImageView>(R.id.imageView_icon)
            .setImageBitmap(bitmap)
        requireView()
            .findViewById<LinearLayout>(R.id.container)
            .setBackgroundColor(AlbumArtUtil.currentAccentColor)
        updateSongUI()
    }

    /**
     * Restores the default background and also hides the loading bar, because this may be the last
     * callback of a load.
     */
    override fun onAlbumArtFailed() {
        requireView()
            .findViewById<LinearLayout>(R.id.container)
            .background = context!!.getDrawable(R.drawable.background)
        updateSongUI()
        showLoadingUI(false)
    }

    /**
     * Blanks the title line only when both parts are empty strings. Otherwise it shows "title -
     * content", so ("Song", "Artist") gives "Song - Artist" and a null part is rendered as the
     * text "null".
     */
    @SuppressLint("SetTextI18n")
    fun setTexts(title: String?, content: String?) {
        if (title == "" && content == "") {
            requireView().findViewById<TextView>(R.id.textView_title).text = ""
        } else {
            requireView().findViewById<TextView>(R.id.textView_title).text = "$title - $content"
        }
    }

    /**
     * Writes "state - name - short details" into the station line, for example a playing label,
     * then the station name, then its details.
     */
    @SuppressLint("SetTextI18n")
    fun setTextStation(@StringRes stateID: Int, data: DataRadioStation) {
        val state = context!!.resources.getString(stateID)
        val station = data.name + " - " + data.getShortDetails(
            context!!
        )
        requireView().findViewById<TextView>(R.id.textView_station).text = "$state - $station"

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.layout_fragment_station_info, container, false)
        // Listeners registered here are removed in onDestroyView.
        AlbumArtUtil.registerListener(this)
        // The service may not exist yet; then this fragment registers when the play button is tapped.
        if (AppBase.service != null) {
            AppBase.service!!.registerListener(this)
        }

        // The button's clicks go to togglePlayPause, and PlayPauseView only mirrors the state onto
        // the button.
        val playPauseButton: FloatingActionButton = view.findViewById(R.id.play_pause_btn)
        playPauseButton.setOnClickListener { togglePlayPause() }
        this.playPauseView = PlayPauseView(context!!, playPauseButton)
        NetworkUtil.registerListener(this)
        return view
    }

    /**
     * Pauses when the service reports playing. Otherwise it starts playback, but only if
     * checkForNetwork returns true.
     */
    private fun togglePlayPause() {
        // The service is bound by now, though it may not have been when the view was created.
        AppBase.service!!.registerListener(this)
        if (AppBase.service!!.isPlaying) {
            Pause()
        } else {
            if (checkForNetwork()) {
                Play()
            }
        }
    }

    /**
     * Picks the station to show when nothing is playing: the saved last station, replaced by
     * AppBase.data when one is already selected.
     */
    fun initNewPlaying() {
        var station = AppBase.INSTANCE.getLastStation()

        if (AppBase.data != null) {
            station = AppBase.data
        }

        setTexts("", "")

        if (station != null) {
            // Goes through the property setter, so it stores the station, refreshes the UI and
            // fetches its art. The setter also stops playback when the service reports playing.
            dataRadioStation = station
        } else {
            // Disable (pause) loading UI
            view!!.findViewById<ProgressBar>(R.id.loading_bar).visibility = View.GONE
            val state = context!!.resources.getString(R.string.player_stopped)
            requireView().findViewById<TextView>(R.id.textView_station).text = state
        }
    }

    /**
     * Used when playback is already running at resume time: it resyncs the button and station text
     * and refetches art from the station icon, not from the stream cover.
     */
    fun initResumePlaying() {
        this.playPauseView?.toggle(true)
        if (AppBase.data != null) {
            setTextStation(R.string.player_playing, AppBase.data!!)
            AlbumArtUtil.updateAlbumArt(context!!, AppBase.data?.iconUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        // Selected text views are what let marquee-ellipsized text scroll.
        requireView().findViewById<TextView>(R.id.textView_title).isSelected = true
        requireView().findViewById<TextView>(R.id.textView_content).isSelected = true
        requireView().findViewById<TextView>(R.id.textView_station).isSelected = true

        // The !! throws if AppBase.radioClient is null.
        if (AppBase.radioClient?.isPlaying!!) {
            initResumePlaying()
        } else {
            initNewPlaying()
        }
    }

    /**
     * Resolves the station's real stream link off the main thread, then wires it into the player
     * and starts it from onPostExecute on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    inner class PlayTask : AsyncTask<Void?, Void?, String?>() {
        /**
         * Reads AppBase.data when the task runs, so the ID and the later name and icon come from
         * whatever station is selected at each moment.
         */
        override fun doInBackground(vararg params: Void?): String? {
            return DataDownloader.getRealStationLink(
                AppBase.httpClient,
                AppBase.INSTANCE,
                AppBase.data!!.ID!!
            )
        }

        override fun onPostExecute(result: String?) {
            // A null link, or a fragment that has left its activity, ends the attempt silently, and
            // the loading bar stays visible.
            if (result == null || context == null) {
                return
            }
            // The resolved link becomes the song's source, and the station icon serves as fallback
            // album art for onDataSourceStreamLiveInfo.
            val song = SongBase(
                0,
                AppBase.data!!.name!!,
                result
            )

            song.albumArtUrl = AppBase.data!!.iconUrl


            AppBase.radioClient!!.currentSong = song

            val extractorsFactory = DefaultExtractorsFactory()

            // Passes this fragment as both the transfer listener and the Icy metadata listener, so
            // the connection and metadata callbacks above receive this stream's events.
            val dataSourceFactory: RadioDataSourceFactory = RadioDataSourceFactory(
                AppBase.httpClient,
                this@FragmentStationContent, this@FragmentStationContent,
                10L, 4L
            )

            val audioSource = ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(extractorsFactory)
                .createMediaSource(Uri.parse(song.sourceString))

            AppBase.radioClient!!.stream.setAudioSource(audioSource)
            // Sent only after the audio source is set, so the service has this stream in place
            // when it handles the broadcast.
            context!!.sendBroadcast(Intent(RadioService.ACTION_PLAY_PAUSE))
        }
    }

    /**
     * Starts loading the selected station: it shows the progress bar, records history, clears the
     * title and launches PlayTask.
     */
    @SuppressLint("SetTextI18n")
    private fun Play() {
        // A missing station, playback already running or a link still being resolved makes this a
        // no-op, so repeated taps start no second load.
        if (AppBase.data == null || AppBase.radioClient!!.isPlaying || playTask?.status == AsyncTask.Status.RUNNING) {
            return
        }
        showLoadingUI(true)
        // History and the saved last station are written only when the station differs from the
        // last one played. Playing A, pausing and playing A again adds one entry; switching to B
        // adds another. Since playingID starts empty, the first play always records.
        if (playingID != AppBase.data!!.ID) {
            AppBase.INSTANCE.saveLastStation(AppBase.data!!)
            val historyManager = AppBase.INSTANCE.historyManager
            historyManager?.add(AppBase.data!!)
        }
        playingID = AppBase.data!!.ID!!

        setTexts("", "")

        playTask = PlayTask().execute()
        Toast.makeText(
            context, AppBase.data?.name + " - " +
                    AppBase.data?.getShortDetails(context!!),
            Toast.LENGTH_LONG
        ).show()
    }


    /**
     * Sends the same play/pause toggle that starts playback, but only while the client reports
     * playing, so here it acts as a pause.
     */
    private fun Pause() {
        if (!AppBase.radioClient!!.isPlaying) {
            return
        }
        context!!.sendBroadcast(Intent(RadioService.ACTION_PLAY_PAUSE))
        showLoadingUI(false)
    }

    /**
     * Used by the station setter, so switching stations never leaves the old stream running.
     */
    private fun Stop() {
        if (!AppBase.radioClient!!.isPlaying) {
            return
        }
        context!!.sendBroadcast(Intent(RadioService.ACTION_STOP))
        showLoadingUI(false)
    }

    /**
     * Uses the track as the title part and the artist as the content part of setTexts. A null
     * songInfo blanks the line.
     */
    private fun updateSongUI() {
        if (AppBase.radioClient?.songInfo != null) {
            setTexts(
                AppBase.radioClient!!.songInfo!!.track,
                AppBase.radioClient!!.songInfo!!.artist
            )
        } else {
            setTexts(
                "",
                ""
            )
        }

    }

    /**
     * Shows the new station's name and details without a state prefix and resets the cover to the
     * placeholder until album art arrives.
     */
    @SuppressLint("SetTextI18n")
    private fun updateUI(dataRadioStation: DataRadioStation) {
        requireView().findViewById<TextView>(R.id.textView_station).text = dataRadioStation.name +
                " - " + dataRadioStation.getShortDetails(context!!)
        requireView().findViewById<ImageView>(R.id.imageView_icon).setImageResource(R.drawable.cover)
        AlbumArtUtil.updateAlbumArt(context!!, dataRadioStation.iconUrl)
    }

    private fun showLoadingUI(isShow: Boolean) {
        if (isShow) {
            requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.loading_bar)?.visibility = View.GONE
        }
    }

    /**
     * Mirrors the registrations in onCreateView. The service check matters because the service may
     * never have been bound while this view existed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AlbumArtUtil.unregisterListener(this)
        NetworkUtil.unregisterListener(this)
        if (AppBase.service != null) {
            AppBase.service!!.unregisterListener(this)
        }
    }

    /**
     * true shows the no-network message and clears the title. false restores the stopped text,
     * naming the station if one is selected.
     */
    fun showUINetworkNotPresent(show: Boolean) {
        if (show) {
            view!!.findViewById<TextView>(R.id.textView_station).text =
                context!!.getText(R.string.connection_not_present_playing)
            setTexts("", "")
        } else {
            if (AppBase.data != null) {
                setTextStation(R.string.player_stopped, AppBase.data!!)
            } else {
                view!!.findViewById<TextView>(R.id.textView_station).text =
                    context!!.getText(R.string.player_stopped)
            }
        }
    }

    fun checkForNetwork(): Boolean {
        return NetworkUtil.checkForNetworkAvaiable(context)
    }

    /**
     * Network callbacks from NetworkUtil, registered in onCreateView; regaining the network always
     * shows the stopped text.
     */
    override fun onConnected() {
        showUINetworkNotPresent(false)
    }

    override fun onDisconnected() {
        showUINetworkNotPresent(true)
    }
}

/*
 * Serves the player's reads for ICY streams. open requests the URL with Icy-MetaData: 1 and takes
 * the metadata interval from the response headers. readAudio hands out audio bytes and strips out
 * each metadata block it meets; on an IOException, read reconnects and tries the same read again.
 * The counter audioUntilMetadata is shared by open, readAudio and readMetadata, and it goes back
 * to the full interval after each block. The listener hears of the connection, the headers, the
 * parsed titles and every audio chunk.
 */
package com.melderia.libs.data

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException

/**
 * Reads a stream with ICY metadata: the metadata blocks are taken out of the audio every
 * icy-metaint bytes and told to the listener. A lost connection is tried again every
 * retryDelaySeconds for up to retryTimeoutSeconds before it is reported as irrecoverable.
 */
class IcyDataSource(
    private val httpClient: OkHttpClient,
    private val transferListener: TransferListener?,
    private val listener: IcyDataSourceListener,
    private val retryTimeoutSeconds: Long,
    private val retryDelaySeconds: Long
) : DataSource {

    interface IcyDataSourceListener {
        fun onDataSourceConnected()
        fun onDataSourceConnectionLost()
        fun onDataSourceConnectionLostIrrecoverably()
        fun onDataSourceShoutcastInfo(shoutcastInfo: ShoutcastInfo)
        fun onDataSourceStreamLiveInfo(streamLiveInfo: StreamLiveInfo)
        fun onDataSourceBytesRead(buffer: ByteArray, offset: Int, length: Int)
    }

    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var input: DataInputStream? = null
    private var metadataInterval = 0
    private var audioUntilMetadata = 0

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        // The true argument marks this transfer as network traffic for the transfer listener.
        transferListener?.onTransferInitializing(this, dataSpec, true)
        val request = Request.Builder().url(dataSpec.uri.toString()).header("Icy-MetaData", "1").build()
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            // The body is closed before throwing, so the failed connection is released.
            response.body().close()
            throw IOException("HTTP " + response.code())
        }
        this.response = response
        input = DataInputStream(response.body().byteStream())
        val info = ShoutcastInfo(response)
        metadataInterval = info.metadataOffset
        // After a reconnect, counting starts again from a full interval, because the new response
        // begins with audio.
        audioUntilMetadata = metadataInterval
        listener.onDataSourceConnected()
        listener.onDataSourceShoutcastInfo(info)
        transferListener?.onTransferStart(this, dataSpec, true)
        // A live stream has no known length.
        return C.LENGTH_UNSET
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return try {
            readAudio(buffer, offset, readLength)
        } catch (e: IOException) {
            listener.onDataSourceConnectionLost()
            reconnect(e)
            // Reached only after reconnect has opened a new response; the same read then runs on
            // the new stream.
            read(buffer, offset, readLength)
        }
    }

    private fun readAudio(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // An interval of 0, from a missing icy-metaint header, passes the stream through without
        // looking for metadata.
        if (metadataInterval > 0 && audioUntilMetadata == 0) {
            readMetadata()
            audioUntilMetadata = metadataInterval
        }
        // Reads stop at the next block; for example, with interval 64, 20 bytes left and 512
        // asked, only 20 are read, so metadata never enters the audio buffer.
        val length = if (metadataInterval > 0) minOf(readLength, audioUntilMetadata) else readLength
        val read = input!!.read(buffer, offset, length)
        if (read < 0) {
            throw EOFException("Stream ended")
        }
        audioUntilMetadata -= read
        listener.onDataSourceBytesRead(buffer, offset, read)
        transferListener?.onBytesTransferred(this, dataSpec, true, read)
        return read
    }

    /**
     * A block is one length byte (in 16-byte units), then text such as
     * "StreamTitle='Artist - Track';StreamUrl='';" padded with zeros.
     */
    private fun readMetadata() {
        // A length byte of 3 means 48 bytes of text follow; a 0 means the block is empty and no
        // title is reported.
        val size = input!!.readUnsignedByte() * 16
        if (size == 0) {
            return
        }
        val block = ByteArray(size)
        input!!.readFully(block)
        val text = String(block, Charsets.UTF_8).trimEnd('\u0000')
        // Each key='value'; pair becomes a map entry, for example StreamTitle to "Artist - Track";
        // the lazy match ends each value at the first "';".
        val fields = Regex("(\\w+)='(.*?)';").findAll(text).associate { it.groupValues[1] to it.groupValues[2] }
        listener.onDataSourceStreamLiveInfo(StreamLiveInfo(fields))
    }

    private fun reconnect(cause: IOException) {
        closeResponse()
        val end = System.currentTimeMillis() + retryTimeoutSeconds * 1000
        // A try happens only while a full delay still fits before the deadline; for example, a
        // timeout of 10 and a delay of 3 give tries at about 3, 6 and 9 seconds, and a delay above
        // the timeout gives none.
        while (System.currentTimeMillis() + retryDelaySeconds * 1000 <= end) {
            Thread.sleep(retryDelaySeconds * 1000)
            try {
                // A successful open sets the response, the stream and the counter again and tells
                // the listener it is connected.
                open(dataSpec!!)
                return
            } catch (e: IOException) {
            }
        }
        listener.onDataSourceConnectionLostIrrecoverably()
        // The first error is rethrown, so the player sees the failure that started the retries.
        throw cause
    }

    private fun closeResponse() {
        response?.body()?.close()
        response = null
    }

    override fun close() {
        if (response != null) {
            // The end of the transfer is reported only while a response is open, so closing twice
            // reports it once.
            closeResponse()
            transferListener?.onTransferEnd(this, dataSpec, true)
        }
    }
}

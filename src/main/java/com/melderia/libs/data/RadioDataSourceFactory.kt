/*
 * Hands the player a new IcyDataSource each time it asks for one. Every source shares the HTTP
 * client, both listeners and the retry settings given here.
 */
package com.melderia.libs.data

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.squareup.okhttp.OkHttpClient

class RadioDataSourceFactory(
    private val httpClient: OkHttpClient,
    private val transferListener: TransferListener,
    private val icyListener: IcyDataSource.IcyDataSourceListener,
    private val retryTimeoutSeconds: Long,
    private val retryDelaySeconds: Long
) : DataSource.Factory {

    override fun createDataSource(): DataSource =
        IcyDataSource(httpClient, transferListener, icyListener, retryTimeoutSeconds, retryDelaySeconds)
}

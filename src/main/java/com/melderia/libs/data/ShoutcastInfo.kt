/*
 * Values are read once, at construction; absent headers give null, and absent or bad numbers give
 * 0.
 */
package com.melderia.libs.data

import com.squareup.okhttp.Response

/**
 * The icy-* headers of a stream's response.
 */
class ShoutcastInfo(response: Response) {
    val name: String? = response.header("icy-name")
    val genre: String? = response.header("icy-genre")
    val bitrate: Int = response.header("icy-br")?.toIntOrNull() ?: 0
    /**
     * An interval of 0 makes IcyDataSource skip metadata handling.
     */
    val metadataOffset: Int = response.header("icy-metaint")?.toIntOrNull() ?: 0
}

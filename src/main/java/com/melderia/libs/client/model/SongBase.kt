/*
 * Holds a song's id, name and source text; the art URL is set later.
 */
package com.melderia.libs.client.model

class SongBase(val id: Int, val name: String, val sourceString: String) {
    var albumArtUrl: String? = null
}

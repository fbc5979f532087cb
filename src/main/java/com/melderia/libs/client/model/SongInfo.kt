/*
 * Holds what is known of the current song; any part may be null.
 */
package com.melderia.libs.client.model

class SongInfo(val station: String?, val artist: String?, val track: String?, val title: String?)

/*
 * Reads two settings from the default shared preferences: the language, which falls back to
 * LocaleUtil.DEFAULT, and image downloading, which is true when unset.
 */
package com.melderia.libs

import android.content.Context
import android.preference.PreferenceManager

import com.melderia.libs.util.system.LocaleUtil

class PreferenceUtil(val context: Context) {

    val language: String
        get() = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language", LocaleUtil.DEFAULT)!!

    fun shouldDownloadImage(context: Context) =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_images", true)
}

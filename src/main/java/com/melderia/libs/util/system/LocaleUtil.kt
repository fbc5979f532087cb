/*
 * Builds a Context whose configuration carries a chosen language, and sets an activity's title
 * from its manifest label. The one-argument setLocale reads the language from
 * AppBase.preferenceUtil and returns the context unchanged when that is not yet set.
 */
package com.melderia.libs.util.system

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log

import com.melderia.libs.app.AppBase

import java.util.Locale

object LocaleUtil {
    const val DEFAULT = "default"

	fun setLocale(context: Context) = if (AppBase.preferenceUtil == null) context else setLocale(context, AppBase.preferenceUtil!!.language)

    fun setLocale(context: Context, language: String): Context {
        val res = context.resources
        val config = res.configuration
        // Edits a copy so the original resources keep their configuration; only the new context
        // sees the change.
        val conf = Configuration(config)
        if (language != DEFAULT) {
            val locale: Locale
            // A region code such as "pt-rBR" splits into language "pt" and country "BR"; a plain
            // code such as "de" gives a language-only locale.
            if (language.contains("-r")) {
                val langCut = language.split("-r").dropLastWhile { it.isEmpty() }.toTypedArray()
                locale = Locale(langCut[0], langCut[1])
            } else {
                locale = Locale(language)
            }

            // This also changes the process-wide default locale, not just the returned context.
            Locale.setDefault(locale)
            conf.setLocale(locale)
        }
        // With DEFAULT, the new context still gets a copy of the unchanged configuration.
        return context.createConfigurationContext(conf)
    }

    fun setTitle(activity: Activity) {
        try {
            // labelRes is 0 when the manifest label is not a string resource, and then the title
            // is left as it is.
            val title: Int = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA).labelRes
            if (title != 0)
                activity.setTitle(title)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(activity.localClassName, e.message, e)
        }
    }
}

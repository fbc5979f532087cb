/*
 * Looks up a flag drawable for a country, using a resource named flag_<code> in lowercase; getFlag
 * first maps the English-lowercased name to a code through CountryCodeDictionary, and both methods
 * return null when no match exists.
 */
package com.melderia.libs.util.system.country

import android.content.Context
import android.graphics.drawable.Drawable

import java.util.Locale

class CountryFlagsLoader {
    companion object {
        val instance: CountryFlagsLoader = CountryFlagsLoader()
    }

    fun getFlag(context: Context, countryName: String): Drawable? {
        val geoCode = CountryCodeDictionary.instance.getCodeByCountry(countryName.toLowerCase(Locale.ENGLISH))
        geoCode?.let {
            return getFlagByCountryCode(context, it)
        }
        return null
    }

    fun getFlagByCountryCode(context: Context, countryCode: String): Drawable? {
        val resources = context.resources
        val mDrawableName = "flag_${countryCode.toLowerCase(Locale.ENGLISH)}"
        // getIdentifier returns 0 when no drawable has this name; for example, code "FR" gives
        // flag_fr, and null comes back if that resource is absent.
        val resourceId = resources.getIdentifier(mDrawableName, "drawable", context.packageName)
        if (resourceId != 0) {
            return resources.getDrawable(resourceId)
        }
        return null
    }
}

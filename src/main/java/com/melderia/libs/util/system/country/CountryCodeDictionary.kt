package com.melderia.libs.util.system.country

import android.content.Context

import java.util.Locale

/**
 * Lower-cased English country names to ISO codes, from the countries the platform knows.
 */
class CountryCodeDictionary {
    companion object {
        val instance: CountryCodeDictionary = CountryCodeDictionary()
    }

    private val codes = HashMap<String, String>()

    fun load(context: Context) {
        for (code in Locale.getISOCountries()) {
            codes[Locale("", code).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ENGLISH)] = code
        }
    }

    fun getCodeByCountry(country: String): String? = codes[country]
}

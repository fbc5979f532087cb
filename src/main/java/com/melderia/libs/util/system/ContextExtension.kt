/*
 * Kotlin extension functions on Context that shorten common platform calls: formatting quantity
 * strings, showing toasts, opening a URL, checking car UI mode, and casting system services to
 * their manager types. Each function stands alone and none keeps state.
 */
package com.melderia.libs.util.system

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.widget.Toast

import androidx.annotation.StringRes

/**
 * Picks the plural form for value and then substitutes value into it, so a resource such as "%d
 * songs" with value 3 gives "3 songs".
 */
fun Context.getPluralString(resource: Int, value: Int) = String.format(this.resources.getQuantityString(
            resource, value), value)

fun Context.toast(@StringRes resource: Int, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, resource, duration).show()

/**
 * A null text is shown as an empty toast instead of being passed on.
 */
fun Context.toast(text: String?, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, text ?: "", duration).show()

fun Context.openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

fun Context.isCarUiMode() = (this.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_CAR

fun Context.getNotificationManager() = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.getConnectivityManager() = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * The Wi-Fi service is obtained from the application context, not from the caller's own context.
 */
fun Context.getWifiManager() = this.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

fun Context.getAlarmManager() = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager

fun Context.getClipboardManager() = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

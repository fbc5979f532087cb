/*
 * Shows the chooser as soon as the object is built. A tap passes the chosen entry of
 * R.array.sleep_timer_durations to schedule, which sets a one-time alarm that broadcasts
 * RadioService.ACTION_STOP to this package.
 */
package com.melderia.libs.dialog

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock

import androidx.appcompat.app.AlertDialog

import com.melderia.libs.service.RadioService
import com.melderia.libs.util.system.getAlarmManager
import com.melderia.libs.util.system.toast
import com.melderia.myradio.R

/**
 * Asks after how many minutes playback stops, and schedules the stop broadcast for then. A new
 * choice replaces the earlier timer.
 */
class SleepTimerDialog(val activity: Activity) {

    init {
        val minutes = activity.resources.getStringArray(R.array.sleep_timer_durations)
        AlertDialog.Builder(activity)
                .setTitle(R.string.sleep_timer)
                .setItems(minutes.map { activity.getString(R.string.sleep_timer_minutes, it) }.toTypedArray()) { _, which ->
                    schedule(minutes[which])
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun schedule(minutes: String) {
        // The same request code and intent return the same PendingIntent, and setting an alarm for
        // an equal PendingIntent cancels the alarm set before it.
        val stop = PendingIntent.getBroadcast(activity, 0,
                Intent(RadioService.ACTION_STOP).setPackage(activity.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Elapsed realtime keeps counting while the device sleeps, and WAKEUP wakes it. Each entry
        // must parse as whole minutes; for example, "30" gives 1,800,000 ms.
        activity.getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + minutes.toLong() * 60 * 1000, stop)
        activity.toast(activity.getString(R.string.sleep_timer_set, minutes))
    }
}

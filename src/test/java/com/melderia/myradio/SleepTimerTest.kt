/*
 * Tests the sleep timer from the toolbar menu. Cancelling its dialog schedules no alarm. Picking
 * the first choice while a station plays shows a toast and schedules exactly one alarm, and
 * playback is paused once five minutes of main-looper time have passed. ShadowAlarmManager
 * auto-scheduling is switched on first, so the alarm runs on the looper when its time comes.
 */
package com.melderia.myradio

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.melderia.libs.app.AppBase
import com.melderia.libs.util.system.getAlarmManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @get:Rule
    val fixture = Fixture()

    @Test
    fun theShortestTimerStopsPlaybackWhenItsTimeComesAndCancelSchedulesNothing() {
        // Must be set before the alarm is scheduled, so the alarm fires as the looper clock moves
        // forward.
        ShadowAlarmManager.setAutoSchedule(true)
        val activity = fixture.launch()
        val alarms = shadowOf(activity.getAlarmManager())
        val menu = activity.findViewById<Toolbar>(R.id.my_awesome_toolbar).menu
        menu.performIdentifierAction(R.id.action_set_alarm, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling the dialog schedules nothing.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        fixture.choose(1)
        fixture.play()
        menu.performIdentifierAction(R.id.action_set_alarm, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first choice is 5 minutes, and picking it confirms with a toast.
        assertEquals("5 minutes", dialog.listView.adapter.getItem(0))
        shadowOf(dialog.listView).performItemClick(0)
        assertEquals("Playback stops in 5 minutes", ShadowToast.getTextOfLatestToast())
        assertEquals(1, alarms.scheduledAlarms.size)

        // After 4 minutes the stream must still be playing.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.MINUTES)
        assertTrue(AppBase.radioClient!!.isPlaying)
        // Advances one more minute on each check, until the alarm has stopped the client.
        fixture.idleUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); !AppBase.radioClient!!.isPlaying }
        assertTrue(fixture.text(R.id.textView_station).startsWith("Paused - Blue Note Cafe"))
    }
}

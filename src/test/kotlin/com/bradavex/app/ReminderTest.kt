package com.bradavex.app

import android.app.AlarmManager
import android.app.NotificationManager
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.later
import com.bradavex.app.TestSupport.open
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.Account
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoStore
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.ui.DetailActivity
import com.bradavex.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Reminders: the alarm, its notification and actions, snoozes, catch-up, sign-out. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private lateinit var store: TodoStore
    /**
     * Getters, so every read goes through the current application's system-service shadows.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val hour = 3_600_000L

    @Before fun setUp() {
        store = TestSupport.freshStore()
        SettingsStore(app).seenVersionCode = 18
    }

    /**
     * Fails unless exactly one alarm is scheduled, which also checks that rescheduling replaces
     * the alarm rather than adding one.
     */
    private fun alarm(): ShadowAlarmManager.ScheduledAlarm = alarms.scheduledAlarms.single()

    @Test fun ringsAndItsActionsCompleteOrSnooze() {
        val api = signIn()
        val at = System.currentTimeMillis() + hour
        val todo = Sync.create(app, draft("给妈妈打电话", at))
        Reminders.sync(app, todo)
        assertEquals(at, alarm().triggerAtMs)

        // Sending the scheduled PendingIntent stands in for the alarm going off.
        alarm().operation!!.send()
        later(0)
        val posted = notifications.allNotifications.single()
        assertEquals("给妈妈打电话", posted.extras.getString("android.title"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(DetailActivity::class.java.name, tap.component!!.className)
        assertEquals(todo.id, tap.getLongExtra(DetailActivity.EXTRA_ID, -1))

        // The third action snoozes. The 59-to-60-minute window allows for time passing before the
        // check; the alarm moves to the snooze and the notification is removed.
        posted.actions[2].actionIntent.send()
        later(0)
        val snooze = Reminders.activeSnooze(app, todo.id)!!
        assertTrue(snooze - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)
        assertEquals(snooze, alarm().triggerAtMs)
        assertTrue(notifications.allNotifications.isEmpty())

        alarm().operation!!.send()
        later(0)
        notifications.allNotifications.single().actions[0].actionIntent.send()
        until { api.listTodos().single().completedAt != null }
        assertTrue(store.get(todo.id)!!.completedAt != null)
        assertNull(Reminders.activeSnooze(app, todo.id))
    }

    @Test fun aSnoozeThatHasRungGivesTheAlarmBackToTheTodosOwnTime() {
        val at = System.currentTimeMillis() + 24 * hour
        val id = store.insert(draft("取体检报告", at))
        Reminders.snoozeIn(app, id, 10)
        alarm().operation!!.send()
        later(0)
        assertEquals(at, alarm().triggerAtMs)
    }

    @Test fun missedReminderIsPostedOnceWhenTheAppOpens() {
        store.insert(draft("交作业", System.currentTimeMillis() - hour))
        open(MainActivity::class.java)
        until { notifications.allNotifications.size == 1 }
        app.getSystemService(NotificationManager::class.java).cancelAll()
        Reminders.catchUp(app)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun signingOutCancelsReminders() {
        signIn()
        val todo = Sync.create(app, draft("体检", System.currentTimeMillis() + hour))
        Reminders.sync(app, todo)
        Reminders.snoozeIn(app, todo.id, 10)
        // Signing out must leave no scheduled alarm and no stored snooze.
        Account.signOut(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(Reminders.activeSnooze(app, todo.id))
    }

    @Test fun onlyOpenTimedTodosGetAnAlarmAndANewTimeDropsTheSnooze() {
        val at = System.currentTimeMillis() + hour
        val id = store.insert(draft("复诊", at))
        val todo = store.get(id)!!
        Reminders.sync(app, todo.copy(timeMillis = null))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        Reminders.snoozeIn(app, id, 10)
        Reminders.sync(app, todo)
        assertEquals(Reminders.activeSnooze(app, id), alarm().triggerAtMs)
        // timeChanged true drops the snooze and moves the alarm to the new time. A set completedAt
        // removes the alarm.
        Reminders.sync(app, todo.copy(timeMillis = at + hour), timeChanged = true)
        assertNull(Reminders.activeSnooze(app, id))
        assertEquals(at + hour, alarm().triggerAtMs)
        Reminders.sync(app, todo.copy(completedAt = System.currentTimeMillis()))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}

package com.bradavex.app.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bradavex.app.R
import com.bradavex.app.data.Todo
import com.bradavex.app.data.TodoStore
import com.bradavex.app.ui.DetailActivity
import com.bradavex.app.util.TimeFmt

/**
 * 到点提醒：每条未完成且有时间的待办排一个闹钟（有稍后就按稍后）。
 * 稍后时间和已经提醒过的时刻按待办 id 记在本机。
 */
object Reminders {
    /**
     * ring posts on this channel id, so ensureChannel must have created it before notifications
     * appear on API 26 and up.
     */
    const val CHANNEL = "reminders"
    const val ACTION_FIRE = "com.bradavex.app.reminder.FIRE"
    const val ACTION_DONE = "com.bradavex.app.reminder.DONE"
    const val ACTION_SNOOZE = "com.bradavex.app.reminder.SNOOZE"
    const val EXTRA_ID = "id"
    const val EXTRA_MINUTES = "minutes"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("bradavex_reminders", Context.MODE_PRIVATE)

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26; older devices need nothing created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL, "待办提醒", NotificationManager.IMPORTANCE_HIGH)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    /** 未完成且有时间的排到稍后或原定时间，其余撤掉闹钟。时间变了，旧的稍后和提醒记录作废。 */
    fun sync(context: Context, todo: Todo, timeChanged: Boolean = false) {
        // Dropping both keys makes due fall back to the new time and lets catchUp ring that new
        // time once.
        if (timeChanged) prefs(context).edit().remove(snoozeKey(todo.id)).remove(ringKey(todo.id)).apply()
        val at = due(context, todo)
        if (todo.completedAt != null) NotificationManagerCompat.from(context).cancel(todo.id.toInt())
        // 已经过去的时刻不排闹钟，打开应用时由 catchUp 补一次。
        if (todo.completedAt == null && at != null && at > System.currentTimeMillis()) schedule(context, todo.id, at)
        else alarms(context).cancel(fire(context, todo.id))
    }

    /** 撤掉闹钟和通知，忘掉这条的稍后与提醒记录。 */
    fun cancel(context: Context, id: Long) {
        alarms(context).cancel(fire(context, id))
        // Same Int id as ring uses for the notification.
        NotificationManagerCompat.from(context).cancel(id.toInt())
        prefs(context).edit().remove(snoozeKey(id)).remove(ringKey(id)).apply()
    }

    /**
     * Same effect as cancel.
     */
    fun forget(context: Context, id: Long) = cancel(context, id)

    fun clearLocalState(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** 还没到的稍后时间；没有或已过去时为 null。 */
    fun activeSnooze(context: Context, id: Long): Long? =
        prefs(context).getLong(snoozeKey(id), 0L).takeIf { it > System.currentTimeMillis() }

    fun snooze(context: Context, id: Long, at: Long) {
        // The snooze is stored before scheduling so due, and so any later sync, uses it; the alarm
        // reuses the fire PendingIntent for this id, so the earlier alarm is replaced.
        prefs(context).edit().putLong(snoozeKey(id), at).apply()
        NotificationManagerCompat.from(context).cancel(id.toInt())
        schedule(context, id, at)
        // onChange may be null when nothing is listening.
        TodoStore.onChange?.invoke(context)
    }

    /**
     * E.g. 10 minutes adds 600000 ms to now; the Long literal keeps the product in Long
     * arithmetic.
     */
    fun snoozeIn(context: Context, id: Long, minutes: Int) =
        snooze(context, id, System.currentTimeMillis() + minutes * 60_000L)

    fun clearSnooze(context: Context, id: Long) {
        prefs(context).edit().remove(snoozeKey(id)).apply()
        alarms(context).cancel(fire(context, id))
        TodoStore.onChange?.invoke(context)
    }

    /** 打开应用时补一次：到点了却还没提醒过的未完成待办，各提醒一次。 */
    fun catchUp(context: Context) {
        val now = System.currentTimeMillis()
        TodoStore.get(context).all().filter { it.completedAt == null }.forEach { todo ->
            val at = due(context, todo) ?: return@forEach
            if (at <= now && prefs(context).getLong(ringKey(todo.id), 0L) != at) ring(context, todo)
        }
    }

    /** 发出这条的通知，并记下这次提醒的时刻。 */
    fun ring(context: Context, todo: Todo) {
        // Records the time being rung, which catchUp compares against.
        due(context, todo)?.let { prefs(context).edit().putLong(ringKey(todo.id), it).apply() }
        // 响的是稍后而原定时间还没到：稍后用完了，闹钟回到原定时间。
        if ((todo.timeMillis ?: 0L) > System.currentTimeMillis()) {
            prefs(context).edit().remove(snoozeKey(todo.id)).apply()
            sync(context, todo)
        }
        val open = Intent(context, DetailActivity::class.java)
            .putExtra(DetailActivity.EXTRA_ID, todo.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request-code slots: 0 for the content intent, 1 to 3 for the three buttons, 4 for the
        // alarm, so none replaces another.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(todo.content)
            .setContentText(TimeFmt.format(todo.timeMillis))
            .setContentIntent(PendingIntent.getActivity(context, request(todo.id, 0), open, FLAGS))
            .setAutoCancel(true)
            .addAction(0, "完成", action(context, todo.id, ACTION_DONE, 0, 1))
            .addAction(0, "稍后 10 分钟", action(context, todo.id, ACTION_SNOOZE, 10, 2))
            .addAction(0, "1 小时", action(context, todo.id, ACTION_SNOOZE, 60, 3))
            .build()
        try {
            NotificationManagerCompat.from(context).notify(todo.id.toInt(), notification)
        } catch (_: SecurityException) {
            // 通知权限被拒时不发；首页的提示条会请用户打开。
        }
    }

    private fun due(context: Context, todo: Todo): Long? =
        prefs(context).getLong(snoozeKey(todo.id), 0L).takeIf { it > 0L } ?: todo.timeMillis

    private fun schedule(context: Context, id: Long, at: Long) {
        val alarms = alarms(context)
        val pending = fire(context, id)
        // From API 31 exact alarms need permission; without it setAndAllowWhileIdle is used, which
        // the system may deliver late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    private fun alarms(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Slot 4 is the alarm; sync, cancel and clearSnooze rebuild this same PendingIntent to cancel
     * it.
     */
    private fun fire(context: Context, id: Long) = action(context, id, ACTION_FIRE, 0, 4)

    private fun action(context: Context, id: Long, action: String, minutes: Int, slot: Int): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_MINUTES, minutes)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code and action instead of creating another.
        return PendingIntent.getBroadcast(context, request(id, slot), intent, FLAGS)
    }

    /**
     * Each id gets a block of eight codes: id 3 gives 24 for the content intent, 25 to 27 for the
     * buttons and 28 for the alarm.
     */
    private fun request(id: Long, slot: Int): Int = (id * 8 + slot).toInt()

    private fun snoozeKey(id: Long) = "snooze_$id"

    private fun ringKey(id: Long) = "rang_$id"

    /**
     * FLAG_IMMUTABLE stops receivers of these intents from changing their extras.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}

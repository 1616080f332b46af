package com.bradavex.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoStore
import com.bradavex.app.util.Io

/** 接闹钟和通知上的按钮：到点发通知，完成，稍后。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(Reminders.EXTRA_ID, -1L)
        // Intents without an id extra carry -1 and are ignored.
        if (id < 0L) return
        val app = context.applicationContext
        when (intent.action) {
            Reminders.ACTION_FIRE -> {
                val todo = TodoStore.get(app).get(id) ?: return
                if (todo.completedAt == null) Reminders.ring(app, todo)
            }
            // Without a minutes extra the snooze is 10 minutes.
            Reminders.ACTION_SNOOZE -> Reminders.snoozeIn(app, id, intent.getIntExtra(Reminders.EXTRA_MINUTES, 10))
            Reminders.ACTION_DONE -> {
                // 和小组件一样走 Sync.update，登录时同步到账号；同步失败也已记在本机。
                val pending = goAsync()
                Io.run {
                    try {
                        val todo = TodoStore.get(app).get(id)
                        if (todo != null && todo.completedAt == null) {
                            try {
                                // A failed sync is swallowed so the reminder is still cleared
                                // below.
                                Sync.update(app, todo.copy(completedAt = System.currentTimeMillis()))
                            } catch (_: Exception) {
                            }
                        }
                        Reminders.forget(app, id)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}

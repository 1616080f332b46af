package com.bradavex.app.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.bradavex.app.R
import com.bradavex.app.data.Levels
import com.bradavex.app.data.Sync
import com.bradavex.app.data.Todo
import com.bradavex.app.data.TodoStore
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.util.Io
import com.bradavex.app.util.TimeFmt

class TodoWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        updateAll(context)

    /**
     * Only ACTION_DONE is handled here; every other action, including the system's update
     * broadcasts, goes to the base class, which calls onUpdate.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_DONE) {
            // goAsync keeps the broadcast alive while the work runs off the main thread; finish
            // must be called exactly once, hence the finally.
            val pending = goAsync()
            val app = context.applicationContext
            val id = intent.getLongExtra(EXTRA_ID, -1L)
            Io.run {
                try {
                    if (id >= 0L) complete(app, id)
                } finally {
                    // Runs even if complete throws, so the widget is redrawn and the broadcast is
                    // released in every case.
                    updateAll(app)
                    pending.finish()
                }
            }
            return
        }
        super.onReceive(context, intent)
    }

    companion object {
        const val ACTION_DONE = "com.bradavex.app.widget.DONE"
        private const val EXTRA_ID = "id"
        private val main = Handler(Looper.getMainLooper())
        /**
         * The currently scheduled render, kept so a newer request can cancel it.
         */
        private var render: Runnable? = null
        private val rows = arrayOf(
            intArrayOf(R.id.row0, R.id.check0, R.id.open0, R.id.text0, R.id.meta0),
            intArrayOf(R.id.row1, R.id.check1, R.id.open1, R.id.text1, R.id.meta1),
            intArrayOf(R.id.row2, R.id.check2, R.id.open2, R.id.text2, R.id.meta2),
            intArrayOf(R.id.row3, R.id.check3, R.id.open3, R.id.text3, R.id.meta3),
        )

        /** Coalesces bursts of refreshes into a single render 250 ms after the last request. */
        @Synchronized
        fun updateAll(context: Context) {
            val app = context.applicationContext
            // Cancelling the earlier runnable means three calls within 250 ms produce one render,
            // timed from the last call.
            render?.let(main::removeCallbacks)
            render = Runnable { render(app) }.also { main.postDelayed(it, 250L) }
        }

        /** Marks the todo as completed and drops its pending reminder. */
        private fun complete(context: Context, id: Long) {
            val todo = TodoStore.get(context).get(id) ?: return
            if (todo.completedAt != null) return
            try {
                // Any exception from the sync is swallowed, so the reminder is still forgotten
                // afterwards.
                Sync.update(context, todo.copy(completedAt = System.currentTimeMillis()))
            } catch (e: Exception) {
            }
            Reminders.forget(context, id)
        }

        private fun render(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, TodoWidget::class.java))
            // No placed widget instances means nothing to update.
            if (ids.isEmpty()) return
            manager.updateAppWidget(ids, views(context))
        }

        private fun views(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_todo)
            val open = TodoStore.get(context).all()
                .filter { it.completedAt == null }
                .sortedWith(
                    compareBy<Todo> { remindAt(context, it) == null }
                        .thenBy { remindAt(context, it) ?: Long.MAX_VALUE }
                        .thenBy { Levels.necessityRank(it.necessity) },
                )

            views.setTextViewText(R.id.widgetCount, "未完成 ${open.size}")
            views.setOnClickPendingIntent(R.id.widgetRoot, openMain(context))
            views.setOnClickPendingIntent(R.id.widgetMore, openMain(context))

            val shown = open.take(rows.size)
            views.setViewVisibility(R.id.widgetEmpty, if (shown.isEmpty()) View.VISIBLE else View.GONE)
            rows.forEachIndexed { i, ids ->
                val todo = shown.getOrNull(i)
                if (todo == null) {
                    // Unused rows are hidden so stale content from an earlier render never shows.
                    views.setViewVisibility(ids[0], View.GONE)
                } else {
                    views.setViewVisibility(ids[0], View.VISIBLE)
                    views.setTextViewText(ids[3], todo.content)
                    val meta = meta(context, todo)
                    views.setViewVisibility(ids[4], if (meta.isBlank()) View.GONE else View.VISIBLE)
                    views.setTextViewText(ids[4], meta)
                    val overdue = Reminders.activeSnooze(context, todo.id) == null && TimeFmt.isOverdue(todo.timeMillis)
                    views.setTextColor(ids[4], ContextCompat.getColor(context, if (overdue) R.color.danger else R.color.muted))
                    views.setOnClickPendingIntent(ids[1], done(context, todo.id))
                    views.setOnClickPendingIntent(ids[2], openDetail(context, todo.id))
                }
            }

            val rest = open.size - shown.size
            views.setViewVisibility(R.id.widgetMore, if (rest > 0) View.VISIBLE else View.GONE)
            if (rest > 0) views.setTextViewText(R.id.widgetMore, "还有 $rest 条")
            return views
        }

        internal fun remindAt(context: Context, todo: Todo): Long? =
            Reminders.activeSnooze(context, todo.id) ?: todo.timeMillis

        private fun meta(context: Context, todo: Todo): String {
            val snooze = Reminders.activeSnooze(context, todo.id)
            if (snooze != null) {
                val hint = TimeFmt.dueHint(snooze)
                // A hint starting with the remaining-time prefix is kept with that prefix swapped;
                // any other hint falls back to a fixed snoozed label.
                return if (hint != null && hint.startsWith("还有")) "稍后" + hint.removePrefix("还有") else "稍后提醒"
            }
            // Without a snooze, the due hint is used, else the formatted time, else an empty
            // string, which hides the meta line.
            return TimeFmt.dueHint(todo.timeMillis) ?: todo.timeMillis?.let(TimeFmt::format).orEmpty()
        }

        private fun openMain(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            return PendingIntent.getActivity(context, 1, intent, flags())
        }

        private fun openDetail(context: Context, id: Long): PendingIntent {
            val intent = Intent(context, DetailActivity::class.java).apply {
                putExtra(EXTRA_ID, id)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            return PendingIntent.getActivity(context, request(id, 1), intent, flags())
        }

        private fun done(context: Context, id: Long): PendingIntent {
            val intent = Intent(context, TodoWidget::class.java).apply {
                action = ACTION_DONE
                putExtra(EXTRA_ID, id)
            }
            return PendingIntent.getBroadcast(context, request(id, 2), intent, flags())
        }

        /**
         * Slot times 100000 plus the id's low 16 bits; for example, id 70000 in slot 2 gives
         * 200000 + 4464 = 204464.
         */
        private fun request(id: Long, slot: Int): Int = slot * 100_000 + (id and 0xFFFFL).toInt()

        /**
         * FLAG_UPDATE_CURRENT refreshes extras on an existing matching PendingIntent;
         * FLAG_IMMUTABLE keeps senders from altering the intent.
         */
        private fun flags(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}

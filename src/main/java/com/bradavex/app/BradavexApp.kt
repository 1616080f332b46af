package com.bradavex.app

import android.app.Application
import com.bradavex.app.data.TodoStore
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.ui.TodoWidget

/** Application entry point: creates the notification channel and keeps widgets in sync. */
class BradavexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity, receiver or widget update, so the channel exists whenever a
        // reminder is posted.
        Reminders.ensureChannel(this)
        // Any data change refreshes every placed widget.
        TodoStore.onChange = { c -> TodoWidget.updateAll(c) }
    }
}

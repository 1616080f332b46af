package com.bradavex.app.data

import android.content.Context
import com.bradavex.app.reminder.Reminders

/**
 * Handles data transitions between accounts.
 *
 * The local to-do cache belongs to whoever was signed in. [adopt] records the
 * newly signed-in user: if a different account was signed in before, the local
 * cache is wiped (and its reminders cancelled) so the previous account's data
 * never shows up in the new account.
 */
object Account {

    /** Forget the current local data: cancel its reminders, clear the cache, sign out locally. */
    fun signOut(context: Context) {
        val store = TodoStore.get(context)
        // Reminders go first, while the store still lists their ids.
        store.all().forEach { Reminders.cancel(context, it.id) }
        Reminders.clearLocalState(context)
        store.clearAll()
        SettingsStore(context).logout()
    }

    /** Record the signed-in user, resetting the cache if it belonged to someone else. */
    fun adopt(context: Context, previousUserId: String, newUserId: String) {
        // Blank previous id means no earlier account, so the existing cache passes to the new
        // user.
        if (previousUserId.isNotBlank() && previousUserId != newUserId) {
            val store = TodoStore.get(context)
            // Cancel before clearAll; afterwards the ids to cancel are gone.
            store.all().forEach { Reminders.cancel(context, it.id) }
            Reminders.clearLocalState(context)
            store.clearAll()
        }
        SettingsStore(context).userId = newUserId
    }
}

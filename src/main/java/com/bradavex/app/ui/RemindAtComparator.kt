package com.bradavex.app.ui

import com.bradavex.app.data.Todo

class RemindAtComparator(private val previous: Comparator<Any>, private val activity: MainActivity) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val c = previous.compare(a, b)
        // Ties only: earlier reminder first; a missing reminder counts as Long.MAX_VALUE, so it
        // sorts last.
        return if (c != 0) c
        else (activity.remindAt(a as Todo) ?: Long.MAX_VALUE).compareTo(activity.remindAt(b as Todo) ?: Long.MAX_VALUE)
    }
}

package com.bradavex.app.ui

import com.bradavex.app.data.Todo

class RemindAtMissingComparator(private val previous: Comparator<Any>, private val activity: MainActivity) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c
        else (activity.remindAt(a as Todo) == null).compareTo(activity.remindAt(b as Todo) == null)
    }
}

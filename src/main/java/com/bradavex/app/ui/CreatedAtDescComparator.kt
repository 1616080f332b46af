/*
 * Wraps a previous comparator and breaks its ties by createdAt, newest first. The arguments are
 * swapped to b then a, which makes the order descending.
 */
package com.bradavex.app.ui

import com.bradavex.app.data.Todo

class CreatedAtDescComparator(private val previous: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c
        else (b as Todo).createdAt.compareTo((a as Todo).createdAt)
    }
}

package com.bradavex.app.ui

import com.bradavex.app.data.Todo

class CompletedComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val ca = (a as Todo).completedAt != null
        val cb = (b as Todo).completedAt != null
        return ca.compareTo(cb)
    }
}

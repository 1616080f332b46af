package com.bradavex.app.ui

import com.bradavex.app.data.Levels
import com.bradavex.app.data.Todo

class NecessityRankComparator(private val previous: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val c = previous.compare(a, b)
        // Ties only: lower necessity rank sorts first.
        return if (c != 0) c
        else (Levels.necessityRank((a as Todo).necessity)).compareTo(Levels.necessityRank((b as Todo).necessity))
    }
}

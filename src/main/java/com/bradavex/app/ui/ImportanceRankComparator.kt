package com.bradavex.app.ui

import com.bradavex.app.data.Levels
import com.bradavex.app.data.Todo

class ImportanceRankComparator(private val previous: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val c = previous.compare(a, b)
        // Ties only: ascending importance rank, applied after every earlier key.
        return if (c != 0) c
        else (Levels.importanceRank((a as Todo).importance)).compareTo(Levels.importanceRank((b as Todo).importance))
    }
}

/*
 * Decides from the RecyclerView with id list whether a downward pull scrolls that list or starts a
 * refresh.
 */
package com.bradavex.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bradavex.app.R

/**
 * 列表可见且还能向上滚动时先让列表滚动，只有滚到顶部才触发下拉刷新。
 */
class ListRefreshLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {
    /**
     * Returning false lets the refresh start, which happens when the list is missing or not
     * visible; -1 checks scrolling toward the top.
     */
    override fun canChildScrollUp(): Boolean {
        val list = findViewById<RecyclerView>(R.id.list) ?: return false
        return list.visibility == View.VISIBLE && list.canScrollVertically(-1)
    }
}

package com.bradavex.app.ui

import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bradavex.app.R
import com.bradavex.app.data.Levels
import com.bradavex.app.data.Todo
import com.bradavex.app.databinding.ItemTodoBinding
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.util.Thumbs
import com.bradavex.app.util.TimeFmt

/** 首页待办列表：完成勾选、快速删除、长按稍后处理，按时间分组。 */
class TodoAdapter(
    private val onOpen: (Todo) -> Unit,
    private val onToggle: (Todo, Boolean) -> Unit,
    private val onDelete: (Todo) -> Unit,
    private val onLater: (Todo) -> Unit,
    private val timeOf: (Todo) -> Long?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Positions, ids and view types are all read from this list, and only submit replaces it.
     */
    private val rows = mutableListOf<Row>()

    init {
        // 待办按 id、分组标题按固定负 id 提供稳定 id。
        setHasStableIds(true)
    }

    /**
     * The diff runs on the calling thread, and its callback reads the old rows, so the swap must
     * wait until calculateDiff returns.
     */
    fun submit(data: List<Todo>) {
        val new = buildRows(data)
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = rows.size
            override fun getNewListSize() = new.size
            // Headers are matched by group id, not by text, so a count change from "今天 3" to "今天
            // 4" shows as a content change rather than a remove plus an insert.
            override fun areItemsTheSame(o: Int, n: Int) = sameItem(rows[o], new[n])
            // Data class equality includes first, last and remindAt, so a row that becomes the
            // edge of its group is bound again and its corners are redrawn.
            override fun areContentsTheSame(o: Int, n: Int) = rows[o] == new[n]
        })
        // The new rows are in place before dispatch, so the view sees the new getItemCount and
        // binding data when it handles the change events.
        rows.clear()
        rows.addAll(new)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Returns null for header rows and for positions outside the list.
     */
    fun itemAt(position: Int): Todo? = (rows.getOrNull(position) as? Row.Item)?.todo

    override fun getItemId(position: Int): Long = when (val row = rows[position]) {
        is Row.Header -> headerId(row.title)
        is Row.Item -> row.todo.id
    }

    private fun sameItem(a: Row, b: Row): Boolean = when {
        a is Row.Header && b is Row.Header -> headerId(a.title) == headerId(b.title)
        a is Row.Item && b is Row.Item -> a.todo.id == b.todo.id
        else -> false
    }

    // 分组标题按所在分组的固定标签映射到稳定的负 id。
    private fun headerId(title: String): Long = when {
        // The match uses a prefix because each title has its count added after a space.
        title.startsWith("已过期") -> -1L
        title.startsWith("今天") -> -2L
        title.startsWith("之后") -> -3L
        title.startsWith("未定时间") -> -4L
        title.startsWith("已完成") -> -5L
        else -> -6L
    }

    /**
     * 0 means header and 1 means item, and onCreateViewHolder branches on the same values.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is Row.Header) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            // The section layout's root must be a TextView, or this cast throws
            // ClassCastException.
            HeaderHolder(inflater.inflate(R.layout.item_section, parent, false) as TextView)
        } else {
            Holder(ItemTodoBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderHolder).view.text = row.title
            is Row.Item -> (holder as Holder).bind(row)
        }
    }

    override fun getItemCount() = rows.size

    private fun buildRows(data: List<Todo>): List<Row> {
        fun openToday(t: Todo): Boolean {
            if (t.completedAt != null) return false
            val ts = timeOf(t) ?: return false
            return TimeFmt.isToday(ts) && !TimeFmt.isOverdue(ts)
        }
        // linkedMapOf keeps insertion order, so groups show as overdue, today, later, untimed,
        // then completed.
        val groups = linkedMapOf(
            "已过期" to data.filter { it.completedAt == null && TimeFmt.isOverdue(timeOf(it)) },
            "今天" to data.filter { openToday(it) },
            "之后" to data.filter {
                val ts = timeOf(it)
                it.completedAt == null && ts != null && !TimeFmt.isToday(ts) && !TimeFmt.isOverdue(ts)
            },
            "未定时间" to data.filter { it.completedAt == null && timeOf(it) == null },
            "已完成" to data.filter { it.completedAt != null }
        )
        val present = groups.filterValues { it.isNotEmpty() }
        val out = mutableListOf<Row>()
        present.forEach { (title, list) ->
            if (present.size > 1) out.add(Row.Header("$title ${list.size}"))
            list.forEachIndexed { index, todo ->
                // first/last 决定圆角和分隔线。
                out.add(Row.Item(todo, index == 0, index == list.lastIndex, timeOf(todo)))
            }
        }
        return out
    }

    private class HeaderHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    private inner class Holder(private val b: ItemTodoBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(row: Row.Item) {
            val todo = row.todo
            val first = row.first
            val last = row.last
            val ctx = b.root.context
            // This is 16dp in pixels. At a density of 2.75 it is 44px.
            val r = ctx.resources.displayMetrics.density * 16f
            // 只有分组首尾两条带圆角。
            b.root.background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(ctx, R.color.card))
                // The eight values are x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners. first sets the top two corners and last sets the bottom
                // two.
                cornerRadii = floatArrayOf(
                    if (first) r else 0f, if (first) r else 0f,
                    if (first) r else 0f, if (first) r else 0f,
                    if (last) r else 0f, if (last) r else 0f,
                    if (last) r else 0f, if (last) r else 0f
                )
            }
            b.divider.visibility = if (last) View.GONE else View.VISIBLE
            val done = todo.completedAt != null

            b.content.text = todo.content
            // The strike-through flag is added or removed each time, because a recycled holder may
            // still carry it from a done row.
            b.content.paintFlags = if (done) b.content.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else b.content.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            b.content.setTextColor(ContextCompat.getColor(ctx, if (done) R.color.muted else R.color.ink))
            b.root.alpha = if (done) 0.62f else 1f

            val snoozeAt = Reminders.activeSnooze(ctx, todo.id)
            val meta = TimeFmt.metaLine(todo.timeMillis, todo.timeText, todo.location, snoozeAt)
            b.meta.visibility = if (meta.isNotEmpty()) View.VISIBLE else View.GONE
            b.meta.text = meta
            // An active snooze stops the red overdue colour. This check reads timeMillis directly,
            // not timeOf.
            val overdue = !done && snoozeAt == null && TimeFmt.isOverdue(todo.timeMillis)
            b.meta.setTextColor(ContextCompat.getColor(ctx, if (overdue) R.color.danger else R.color.muted))

            val sub = todo.note?.trim().orEmpty()
            // The note is shown only if, after trimming, it is not empty and is not the same as
            // the content.
            b.note.visibility = if (sub.isNotEmpty() && sub != todo.content) View.VISIBLE else View.GONE
            b.note.text = sub

            // 过期用 danger 色，必须做用墨色。
            val flag = overdue || todo.necessity == "must"
            b.bar.visibility = if (flag) View.VISIBLE else View.GONE
            if (flag) {
                b.bar.background = GradientDrawable().apply {
                    // A 99dp radius is larger than the bar, so its ends are fully rounded.
                    cornerRadius = ctx.resources.displayMetrics.density * 99f
                    setColor(ContextCompat.getColor(ctx, if (overdue) R.color.danger else R.color.ink))
                }
            }

            // Intense badges use ink text on seal_soft. Others use muted text on ink_soft. Padding
            // is 8dp across and 3dp down.
            fun badge(view: TextView, label: String, intense: Boolean) {
                view.text = label
                view.setTextColor(ContextCompat.getColor(ctx, if (intense) R.color.ink else R.color.muted))
                val d = ctx.resources.displayMetrics.density
                view.background = GradientDrawable().apply {
                    cornerRadius = 99f * d
                    setColor(ContextCompat.getColor(ctx, if (intense) R.color.seal_soft else R.color.ink_soft))
                }
                val h = (8 * d).toInt(); val v = (3 * d).toInt()
                view.setPadding(h, v, h, v)
            }
            badge(b.importance, "重要性 " + Levels.importanceLabel(todo.importance), todo.importance == "high")
            badge(b.necessity, Levels.necessityLabel(todo.necessity), todo.necessity == "must")

            b.check.setOnClickListener(null)
            b.check.isChecked = done
            b.check.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // By the time the listener runs, the click has already toggled isChecked, so the
                // new state is passed on.
                onToggle(todo, b.check.isChecked)
            }
            b.quickDelete.setOnClickListener { onDelete(todo) }
            b.root.setOnClickListener { onOpen(todo) }
            b.root.setOnLongClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                onLater(todo); true
            }

            val img = todo.imagePaths.firstOrNull()
            // The tag records which path this holder is waiting for. The load callback checks it
            // so a recycled holder ignores a late bitmap.
            b.thumb.tag = img
            if (img == null) {
                b.thumb.visibility = View.GONE
                b.thumb.setImageDrawable(null)
            } else {
                b.thumb.visibility = View.VISIBLE
                b.thumb.setImageDrawable(null)
                Thumbs.load(img, 180) { bmp ->
                    if (b.thumb.tag != img) return@load
                    // If loading fails and gives null, the thumbnail is hidden.
                    if (bmp == null) b.thumb.visibility = View.GONE else b.thumb.setImageBitmap(bmp)
                }
            }
        }
    }

    private sealed class Row {
        data class Header(val title: String) : Row()
        /**
         * remindAt holds the timeOf value, so a time change alone makes the row unequal and it is
         * bound again.
         */
        data class Item(val todo: Todo, val first: Boolean, val last: Boolean, val remindAt: Long?) : Row()
    }
}

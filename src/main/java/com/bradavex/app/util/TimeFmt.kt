/*
 * Turns epoch-millisecond times into Chinese display text using the device's default calendar and
 * time zone, and offers quick ways to pick a time. metaLine builds one line from three parts: the
 * urgency text from dueHint, the date label from format, and the location. shortcuts computes
 * preset timestamps, and fillShortcuts turns them into clickable chips. pick chains a date dialog
 * into a time dialog.
 */
package com.bradavex.app.util

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bradavex.app.R
import java.util.Calendar
import kotlin.math.abs

/** 时间的展示、倒计时文案与快捷选项。 */
object TimeFmt {

    /**
     * Indexed by DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1.
     */
    private val week = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    fun format(millis: Long?): String {
        if (millis == null) return "无时间"
        val now = Calendar.getInstance()
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        val hm = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        val w = week[c.get(Calendar.DAY_OF_WEEK) - 1]
        val date = "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日"
        return when {
            isSameDay(now, c) -> "今天 $hm"
            // isSameDay compares year and day-of-year, so on Dec 31 a time on Jan 1 still counts
            // as tomorrow, since tomorrow() rolls the year too.
            isSameDay(tomorrow(), c) -> "明天 $hm"
            now.get(Calendar.YEAR) == c.get(Calendar.YEAR) -> "$date $w $hm"
            else -> "${c.get(Calendar.YEAR)}年$date $w $hm"
        }
    }

    fun isToday(millis: Long): Boolean {
        val now = Calendar.getInstance()
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        return isSameDay(now, c)
    }

    /**
     * A null time is never overdue, and a time exactly equal to now is not overdue either.
     */
    fun isOverdue(millis: Long?): Boolean = millis != null && millis < System.currentTimeMillis()

    /**
     * 距到点的紧迫文案，24 小时内才出现。
     * 超过 24 小时返回 null。
     */
    fun dueHint(millis: Long?, now: Long = System.currentTimeMillis()): String? {
        if (millis == null) return null
        val delta = millis - now
        val abs = abs(delta)
        // Within one minute either side, only the sign of delta picks the wording.
        if (abs < 60_000L) return if (delta < 0) "刚刚到点" else "即将到点"
        val body = when {
            // Integer division truncates: 59m59s shows as 59 minutes, and 90 minutes falls to the
            // next branch and shows as 1 hour.
            abs < 3_600_000L -> "${abs / 60_000} 分钟"
            // At 24 hours or more, in the past or the future, the else branch returns null for the
            // whole function.
            abs < 86_400_000L -> "${abs / 3_600_000} 小时"
            else -> return null
        }
        return if (delta < 0) "已过期 $body" else "还有 $body"
    }

    /** 距某个时刻的整分钟数，限定在 1 分钟到 7 天之间。 */
    fun minutesUntil(target: Long, now: Long = System.currentTimeMillis()): Int {
        // A target in the past, or under a minute away, gives zero or a negative number and is
        // raised to 1. The upper bound is 10080 minutes.
        val minutes = ((target - now) / 60_000L).toInt()
        return minutes.coerceIn(1, 7 * 24 * 60)
    }

    /**
     * 展示用的一行元信息：紧迫提示 + 时间 + 地点，用 · 分隔。
     */
    fun metaLine(timeMillis: Long?, timeText: String?, location: String?, snoozeAt: Long?): String {
        val parts = mutableListOf<String>()
        // 设置了稍后提醒时，用下一次提醒时刻的提示代替到点提示
        if (snoozeAt != null) {
            val hint = dueHint(snoozeAt)
            // A future snooze within 24 hours reuses the countdown, so "还有 5 分钟" becomes "稍后 5
            // 分钟". Any other snooze shows the fixed text.
            parts += if (hint != null && hint.startsWith("还有")) "稍后${hint.removePrefix("还有")}" else "稍后提醒"
        } else {
            dueHint(timeMillis)?.let { parts += it }
        }
        when {
            // The free-form timeText is shown only when there is no timestamp.
            timeMillis != null -> parts += format(timeMillis)
            !timeText.isNullOrBlank() -> parts += timeText
        }
        if (!location.isNullOrBlank()) parts += location
        return parts.joinToString(" · ")
    }

    /**
     * 给时间行填充快捷按钮，点击时回调对应的毫秒时间戳。
     */
    fun fillShortcuts(row: LinearLayout, onPick: (Long) -> Unit) {
        // Clears earlier chips, so calling this again does not duplicate them.
        row.removeAllViews()
        // Converts dp to pixels. For example, density 3 gives 36px of horizontal padding.
        val dp = row.resources.displayMetrics.density
        val pad = (12 * dp).toInt()
        val vert = (6 * dp).toInt()
        val gap = (8 * dp).toInt()
        shortcuts().forEach { (label, value) ->
            val chip = TextView(row.context).apply {
                text = label
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.ink))
                background = ContextCompat.getDrawable(context, R.drawable.bg_search)
                setPadding(pad, vert, pad, vert)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = gap }
                // The value is computed when the row is filled, so relative shortcuts count from
                // fill time, not click time.
                setOnClickListener { onPick(value) }
            }
            row.addView(chip)
        }
    }

    fun shortcuts(now: Long = System.currentTimeMillis()): List<Pair<String, Long>> {
        val base = Calendar.getInstance().apply { timeInMillis = now }
        fun at(dayOffset: Int, hour: Int, minute: Int): Long {
            // Clones base so that each call starts from the original moment.
            val c = base.clone() as Calendar
            c.add(Calendar.DAY_OF_YEAR, dayOffset)
            c.set(Calendar.HOUR_OF_DAY, hour)
            c.set(Calendar.MINUTE, minute)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        // From exactly 20:00 onward, at(0, 20, 0) is not after now, so the evening option switches
        // to tomorrow at 20:00.
        return listOf(
            "10分钟后" to (now + 10 * 60_000L),
            "1小时后" to (now + 60 * 60 * 1000L),
            // 今天晚上已经过了就改成明天
            (if (at(0, 20, 0) > now) "今晚" else "明晚") to
                (if (at(0, 20, 0) > now) at(0, 20, 0) else at(1, 20, 0)),
            "明天上午" to at(1, 9, 0),
            "明天下午" to at(1, 15, 0),
        )
    }

    /** 先选日期再选时间，返回选中的毫秒时间戳。 */
    fun pick(activity: Activity, current: Long?, onResult: (Long) -> Unit) {
        // With no current time, both dialogs open at the present moment.
        val base = Calendar.getInstance().apply { if (current != null) timeInMillis = current }
        DatePickerDialog(
            activity,
            { _, year, month, day ->
                TimePickerDialog(
                    activity,
                    { _, hour, minute ->
                        val c = Calendar.getInstance()
                        // The month from DatePickerDialog is zero-based, as Calendar.set expects.
                        // Seconds and milliseconds are zeroed.
                        c.set(year, month, day, hour, minute, 0)
                        c.set(Calendar.MILLISECOND, 0)
                        onResult(c.timeInMillis)
                    },
                    base.get(Calendar.HOUR_OF_DAY),
                    base.get(Calendar.MINUTE),
                    true,
                ).show()
            },
            base.get(Calendar.YEAR),
            base.get(Calendar.MONTH),
            base.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    private fun tomorrow(): Calendar =
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }

    private fun isSameDay(a: Calendar, b: Calendar): Boolean {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}

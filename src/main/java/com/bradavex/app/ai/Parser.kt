/*
 * Turns a model's text reply into ParsedItem records. extractJson cuts the JSON object or bare
 * array out of surrounding prose and code fences, parse picks the item array, and toItem reads
 * each field through strAny, which tries English and Chinese alias keys. Time fields go to
 * parseTime, which tries absolute formats first and then falls back to relativeTime for phrases,
 * weekdays, day words and clock readings, all against the device clock and default zone. The
 * object holds no mutable state; the formatters and regexes are shared read-only fields.
 */
package com.bradavex.app.ai

import com.bradavex.app.data.ParsedItem
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object Parser {
    fun parse(raw: String): List<ParsedItem> {
        val obj = extractJson(raw)
        val array = when {
            obj.has("items") && obj.opt("items") is JSONArray -> obj.getJSONArray("items")
            obj.has("todos") && obj.opt("todos") is JSONArray -> obj.getJSONArray("todos")
            obj.has("待办") && obj.opt("待办") is JSONArray -> obj.getJSONArray("待办")
            obj.strAny("content", "内容", "title") != null -> JSONArray().put(obj)
            else -> JSONArray()
        }
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped, and toItem drops objects without
                // content, so the list can be shorter than the array.
                val item = array.optJSONObject(index) ?: continue
                item.toItem()?.let(::add)
            }
        }
    }

    private fun JSONObject.toItem(): ParsedItem? {
        // Content is the only required field; without it the whole item is discarded.
        var content = strAny("content", "内容", "title", "task") ?: return null
        var note = strAny("note", "说明", "备注", "reason")
        // For example, 250 characters of content keep their first 200, and characters 200 to 249
        // become the note. Because of the 80-character cap, anything past character 280 is lost.
        if (content.length > 200) {
            // Overflowing content is moved into the note when no note was given
            if (note.isNullOrBlank()) note = content.drop(200).take(80)
            content = content.take(200)
        }

        val timeText = strAny("timeText", "time_text", "时间原文", "时间表达")
        val timeField = strAny("time", "时间", "datetime", "due")
        // The dedicated time field wins; timeText is parsed only when that field is absent or
        // yields nothing.
        val exactTime = timeField?.let(::parseTime) ?: timeText?.let(::parseTime)
        // timeText is kept verbatim. An unparsable time field is kept as text so the phrase is not
        // lost, but it is dropped once it produced an exact time.
        val normalizedTimeText = timeText ?: timeField?.takeIf { exactTime == null }
        return ParsedItem(
            content = content,
            timeMillis = exactTime,
            timeText = normalizedTimeText,
            location = strAny("location", "地点", "place"),
            importance = strAny("importance", "重要性", "priority").importance(),
            necessity = strAny("necessity", "必要性").necessity(),
            note = note,
        )
    }

    private fun extractJson(raw: String): JSONObject {
        var text = raw.trim()
        // Strip markdown code fences around the JSON
        if (text.startsWith("```")) {
            // "```json" and "```JSON" must be removed before the bare fence, or the language word
            // would stay in front of the JSON.
            text = text.removePrefix("```json").removePrefix("```JSON").removePrefix("```").trim()
            if (text.endsWith("```")) text = text.removeSuffix("```").trim()
        }
        val objectStart = text.indexOf('{')
        val objectEnd = text.lastIndexOf('}')
        // Keeps only the span from the first "{" to the last "}", which drops any prose around the
        // JSON; a "[" before the first "{" opens a bare array, which is kept whole.
        if (objectStart >= 0 && objectEnd > objectStart && text.indexOf('[') !in 0 until objectStart) text = text.substring(objectStart, objectEnd + 1)

        // A bare top-level array is wrapped as {"items": [...]}
        val arrayStart = text.indexOf('[')
        // If an object was cut out above, the text now starts with "{", so a bare array is wrapped
        // only when none was.
        if (!text.trim().startsWith("{") && arrayStart >= 0) {
            // lastIndexOf keeps nested arrays intact and drops only trailing text after the final
            // bracket.
            val arrayEnd = text.lastIndexOf(']')
            if (arrayEnd > arrayStart) {
                return JSONObject().put("items", JSONArray(text.substring(arrayStart, arrayEnd + 1)))
            }
        }
        // Throws JSONException when the remaining text is not a valid object.
        return JSONObject(text)
    }

    /**
     * Returns epoch milliseconds or null. It uses the same placeholder words as text(), so "无" or
     * "null" mean no time.
     */
    fun parseTime(raw: String?): Long? {
        val value = raw?.trim()?.trim('"') ?: return null
        if (value.isEmpty() || value.equals("null", ignoreCase = true) || value in listOf("无", "未知", "未提及")) {
            return null
        }
        // The date-time form is tried before the date-only form so the clock part is not lost.
        // find allows text around the match, and the colon may be ASCII or full-width.
        chineseDateTime.find(value)?.let { match ->
            return calendar(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt(),
                match.groupValues[4].toInt(),
                match.groupValues[5].toInt()
            )
        }
        chineseDate.find(value)?.let { match ->
            return calendar(match.groupValues[1].toInt(), match.groupValues[2].toInt(), match.groupValues[3].toInt(), 9, 0)
        }

        val variants = mutableListOf(value)
        // A space-separated date-time is also tried with "T", which Instant.parse and
        // ISO_LOCAL_DATE_TIME require.
        if (value.contains(' ') && !value.contains('T')) variants.add(value.replaceFirst(" ", "T"))
        val zone = ZoneId.systemDefault()
        for (variant in variants) {
            try {
                // Values with their own zone go through Instant. Local forms below are read in the
                // system default zone.
                return Instant.parse(variant).toEpochMilli()
            } catch (_: Exception) {}
            for (formatter in dateTimes) {
                try {
                    return LocalDateTime.parse(variant, formatter).atZone(zone).toInstant().toEpochMilli()
                } catch (_: Exception) {}
            }
            // A bare date becomes 09:00 local time, matching the chineseDate default.
            for (formatter in dates) {
                try {
                    return LocalDate.parse(variant, formatter)
                        .atTime(9, 0)
                        .atZone(zone)
                        .toInstant()
                        .toEpochMilli()
                } catch (_: Exception) {}
            }
        }
        // The untouched value, not a "T" variant, goes on to relative parsing.
        return relativeTime(value)
    }

    /**
     * The first rule that matches wins, in this order: half an hour, N hours or minutes later,
     * month-day, weekday, day words, then a bare clock.
     */
    private fun relativeTime(text: String): Long? {
        if ("半小时后" in text || "半个小时后" in text) {
            return System.currentTimeMillis() + 30L * 60L * 1000L
        }
        afterPattern.find(text)?.let { match ->
            val amount = match.groupValues[1].toIntOrNull() ?: return@let
            // Any unit other than 小时 is minutes; "2小时后" gives now plus 7,200,000 ms.
            val unit = if (match.groupValues[2] == "小时") 60L * 60L * 1000L else 60L * 1000L
            return System.currentTimeMillis() + amount * unit
        }
        val now = Calendar.getInstance()
        val clock = readClock(text)
        // Month-day always uses the current year. The time is the clock reading or 09:00.
        monthDayPattern.find(text)?.let { match ->
            return calendar(
                now.get(Calendar.YEAR),
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                clock?.first ?: 9,
                clock?.second ?: 0
            )
        }
        weekPattern.find(text)?.let { match ->
            weekday(match.groupValues[2])?.let { target ->
                return weekdayTime(now, target, weekOffset(now, target, match.groupValues[1]), clock)
            }
        }
        // 大后天 contains 后天, so it must be tested first.
        val dayOffset = when {
            "大后天" in text -> 3
            "后天" in text -> 2
            "明天" in text || "明早" in text || "明晚" in text -> 1
            "今天" in text || "今晚" in text || "今早" in text -> 0
            else -> null
        }
        // An explicit clock beats the hour implied by words like 明晚.
        val hour = clock?.first ?: defaultHour(text)
        // "8点" read at 21:00 finds today's 08:00 already past, so it resolves to tomorrow at
        // 08:00.
        if (dayOffset == null) {
            hour ?: return null
            // Without a day, pick today if the time is still ahead, otherwise tomorrow
            val today = shift(now, 0, hour, clock?.second ?: 0)
            return if (today > System.currentTimeMillis()) today else shift(now, 1, hour, clock?.second ?: 0)
        }
        // "明晚" with no clock gives tomorrow at 20:00, while "明天" alone gives 09:00. The minute is
        // used only when an hour was found.
        return shift(now, dayOffset, hour ?: 9, if (hour != null) clock?.second ?: 0 else 0)
    }

    private fun readClock(text: String): Pair<Int, Int>? {
        // Digit clocks are tried before Chinese numerals. The lookbehind skips ordinals such as
        // 第3, and 点, 时 or a colon can separate the hour.
        clockPattern.find(text)?.let { match ->
            val hour = match.groupValues[1].toIntOrNull() ?: return@let
            val minute = minuteOf(match.groupValues[2])
            // Returning here means an invalid digit clock yields null without trying the Chinese
            // pattern.
            return normalizeClock(hour, minute, text)
        }
        // "三点半" gives hour 3 and minute 30. A missing minute group is an empty string, which
        // chineseNumber maps to null and so 0.
        chineseClockPattern.find(text)?.let { match ->
            val hour = chineseNumber(match.groupValues[1]) ?: return@let
            val minute = when (match.groupValues[2]) {
                "半" -> 30
                else -> chineseNumber(match.groupValues[2]) ?: 0
            }
            return normalizeClock(hour, minute, text)
        }
        return null
    }

    private fun minuteOf(raw: String): Int =
        if (raw.isBlank()) 0 else if (raw == "半") 30 else raw.toIntOrNull() ?: 0

    /**
     * "下午3点" becomes (15, 0). An hour of 12 or more is never shifted, and hours that end up
     * outside 0..23 reject the clock.
     */
    private fun normalizeClock(hour: Int, minute: Int, text: String): Pair<Int, Int>? {
        if (minute !in 0..59) return null
        val fixedHour = if (hour < 12 && hasAfternoon(text)) hour + 12 else hour
        return if (fixedHour in 0..23) fixedHour to minute else null
    }

    private fun hasAfternoon(text: String): Boolean =
        "下午" in text || "晚上" in text || "傍晚" in text || "今晚" in text || "明晚" in text

    /**
     * Evening words are checked first. "晚上" with no clock means 20:00.
     */
    private fun defaultHour(text: String): Int? = when {
        "今晚" in text || "明晚" in text || "晚上" in text -> 20
        "今早" in text || "明早" in text || "上午" in text || "早上" in text -> 9
        "中午" in text -> 12
        "下午" in text -> 15
        else -> null
    }

    private fun weekday(label: String): Int? = when (label) {
        "一" -> Calendar.MONDAY
        "二" -> Calendar.TUESDAY
        "三" -> Calendar.WEDNESDAY
        "四" -> Calendar.THURSDAY
        "五" -> Calendar.FRIDAY
        "六" -> Calendar.SATURDAY
        "日", "天" -> Calendar.SUNDAY
        else -> null
    }

    /**
     * A missing prefix comes through as an empty string. The target day is then taken in this week
     * if it is today or later in a Monday-based week, else next week. On a Wednesday, "周一" gives
     * offset 1.
     */
    private fun weekOffset(now: Calendar, targetDow: Int, prefix: String): Int = when {
        prefix == "下下" -> 2
        prefix == "下" -> 1
        prefix == "本" || prefix == "这" -> 0
        else -> if (daysFromMonday(targetDow) >= daysFromMonday(now.get(Calendar.DAY_OF_WEEK))) 0 else 1
    }

    /**
     * Maps Monday..Sunday to 0..6, since Calendar counts Sunday as 1 and Monday as 2.
     */
    private fun daysFromMonday(dayOfWeek: Int): Int =
        if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - Calendar.MONDAY

    private fun weekdayTime(now: Calendar, targetDow: Int, weekOffset: Int, clock: Pair<Int, Int>?): Long {
        val calendar = now.clone() as Calendar
        val today = daysFromMonday(calendar.get(Calendar.DAY_OF_WEEK))
        val target = daysFromMonday(targetDow)
        // With today Wednesday (2), target Friday (4) and offset 1, this adds 2 + 7 = 9 days.
        calendar.add(Calendar.DAY_OF_YEAR, target - today + weekOffset * 7)
        calendar.set(Calendar.HOUR_OF_DAY, clock?.first ?: 9)
        calendar.set(Calendar.MINUTE, clock?.second ?: 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Cloning leaves the caller's Calendar unchanged, so relativeTime can shift the same `now`
     * twice.
     */
    private fun shift(base: Calendar, dayOffset: Int, hour: Int, minute: Int): Long {
        val calendar = base.clone() as Calendar
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Handles 0 to 99 written as 十, 十五, 二十, 二十三 or a single digit. Any other shape returns null.
     */
    private fun chineseNumber(raw: String): Int? {
        if (raw.isBlank()) return null
        raw.toIntOrNull()?.let { return it }
        val digits = mapOf(
            '零' to 0,
            '一' to 1,
            '二' to 2,
            '两' to 2,
            '三' to 3,
            '四' to 4,
            '五' to 5,
            '六' to 6,
            '七' to 7,
            '八' to 8,
            '九' to 9
        )
        if (raw == "十") return 10
        if (raw.startsWith("十") && raw.length == 2) return digits[raw[1]]?.plus(10)
        if (raw.endsWith("十") && raw.length == 2) return digits[raw[0]]?.times(10)
        if (raw.length == 3 && raw[1] == '十') {
            val tens = digits[raw[0]] ?: return null
            val ones = digits[raw[2]] ?: return null
            return tens * 10 + ones
        }
        if (raw.length == 1) return digits[raw[0]]
        return null
    }

    /**
     * Takes a 1-based month, while Calendar months are 0-based. Seconds and milliseconds are
     * zeroed in the default zone.
     */
    private fun calendar(year: Int, month: Int, day: Int, hour: Int, minute: Int): Long =
        Calendar.getInstance()
            .apply {
                set(year, month - 1, day, hour, minute, 0)
                set(Calendar.MILLISECOND, 0)
            }
            .timeInMillis

    /**
     * A null value gives "medium". Exact tokens and substrings are checked with high first, so "1"
     * or "p1" mean high.
     */
    private fun String?.importance(): String {
        val value = this?.lowercase()?.trim() ?: return "medium"
        return when {
            value in setOf("high", "h", "p1", "1") || "高" in value || "紧急" in value || "important" in value -> "high"
            value in setOf("low", "l", "p3", "p4", "3", "4") || "低" in value || "不重要" in value -> "low"
            else -> "medium"
        }
    }

    /**
     * The optional test comes first because "不必要" contains "必要", which would otherwise match must.
     */
    private fun String?.necessity(): String {
        val value = this?.lowercase()?.trim() ?: return "should"
        return when {
            "不必" in value || "不必要" in value || "可选" in value || "可有可无" in value || value == "optional" || value == "maybe" -> "optional"
            value == "must" || value == "required" || "必须" in value || "必要" in value || "一定要" in value -> "must"
            else -> "should"
        }
    }

    /**
     * Key order is priority: the first key with a usable value wins.
     */
    private fun JSONObject.strAny(vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { key -> text(key) }
    }

    /**
     * Numbers and booleans are turned into strings, so a priority of 1 becomes "1". Objects and
     * arrays give null, as do blanks and placeholder words.
     */
    private fun JSONObject.text(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = opt(key)
        if (value == null || value == JSONObject.NULL) return null
        val text = when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> return null
        }.trim()
        return text.takeIf {
            it.isNotEmpty() && !it.equals("null", ignoreCase = true) && it !in listOf("无", "未知", "未提及")
        }
    }

    /**
     * Tried in order; the first formatter that parses wins.
     */
    private val dateTimes = listOf(
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
    )
    private val dates = listOf(
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),
        DateTimeFormatter.ofPattern("yyyy.MM.dd")
    )
    private val chineseDateTime = Regex("(\\d{4})年(\\d{1,2})月(\\d{1,2})日\\s*(\\d{1,2})[:：](\\d{2})")
    private val chineseDate = Regex("(\\d{4})年(\\d{1,2})月(\\d{1,2})日")
    /**
     * Allows an optional 个 and spaces, as in "3 个小时后".
     */
    private val afterPattern = Regex("(\\d+)\\s*(?:个)?\\s*(小时|分钟)后")
    private val clockPattern = Regex("(?<!第)(\\d{1,2})\\s*[:：点时]\\s*(\\d{1,2}|半)?")
    private val chineseClockPattern = Regex("(?<!第)([零一二两三四五六七八九十]{1,3})\\s*点\\s*(半|[零一二两三四五六七八九十]{1,3})?")
    /**
     * The prefix group is optional, and its empty value takes the default branch in weekOffset.
     */
    private val weekPattern = Regex("(下下|下|本|这)?(?:周|星期|礼拜)([一二三四五六日天])")
    private val monthDayPattern = Regex("(\\d{1,2})月(\\d{1,2})[日号]")
}

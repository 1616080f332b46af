/*
 * Plain JUnit checks of pure functions: TimeFmt's due hints, meta line and time shortcuts, the
 * Levels labels and ranks, and SettingsStore.normalizeServer. The shortcut checks build their
 * expected times through local, in the system zone, so they hold in any time zone.
 */
package com.bradavex.app

import com.bradavex.app.data.Levels
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.util.TimeFmt
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** TimeFmt's hints and shortcuts, Levels, and SettingsStore.normalizeServer. */
class TimeFmtTest {
    private val minute = 60_000L

    /**
     * Returns epoch millis for a wall-clock time on a fixed January day in the default zone. Day 2
     * is the base day and day 3 the next.
     */
    private fun local(hour: Int, minuteOfHour: Int = 0, day: Int = 2) =
        LocalDateTime.of(2030, 1, day, hour, minuteOfHour).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun dueHintBoundaries() {
        val now = 1_000_000_000_000L
        assertNull(TimeFmt.dueHint(null, now))
        // Exactly now counts as upcoming, and 30 seconds past as just due. One millisecond short
        // of an hour still shows 59 minutes, 119 minutes rounds down to 1 hour, and 24 hours ahead
        // gets no hint.
        assertEquals("即将到点", TimeFmt.dueHint(now, now))
        assertEquals("刚刚到点", TimeFmt.dueHint(now - 30_000, now))
        assertEquals("还有 59 分钟", TimeFmt.dueHint(now + 60 * minute - 1, now))
        assertEquals("还有 1 小时", TimeFmt.dueHint(now + 119 * minute, now))
        assertEquals("已过期 2 小时", TimeFmt.dueHint(now - 150 * minute, now))
        assertNull(TimeFmt.dueHint(now + 24 * 60 * minute, now))
    }

    @Test fun metaLineLetsASnoozeReplaceTheDueHint() {
        val now = System.currentTimeMillis()
        val time = now + 30 * minute - 30_000
        assertEquals("还有 29 分钟 · ${TimeFmt.format(time)} · 公司", TimeFmt.metaLine(time, "半小时后", "公司", null))
        // A snooze ending 5.5 minutes from now shows 5 and takes the due hint's place. A past
        // snooze with no time still shows the generic snooze label, and the blank location is
        // dropped.
        assertEquals("稍后 5 分钟 · ${TimeFmt.format(time)}", TimeFmt.metaLine(time, null, null, now + 5 * minute + 30_000))
        assertEquals("稍后提醒 · 下周", TimeFmt.metaLine(null, "下周", " ", now - minute))
    }

    @Test fun shortcutsTurnTonightIntoTomorrowEvening() {
        // At 10:00, the tonight shortcut is 20:00 the same day. At 21:00 it is replaced by
        // tomorrow evening at 20:00, and tomorrow afternoon is 15:00.
        val morning = TimeFmt.shortcuts(local(10)).toMap()
        assertEquals(local(20), morning["今晚"])
        assertEquals(local(9, day = 3), morning["明天上午"])
        assertEquals(local(10, 10), morning["10分钟后"])
        val late = TimeFmt.shortcuts(local(21)).toMap()
        assertEquals(local(20, day = 3), late["明晚"])
        assertEquals(local(15, day = 3), late["明天下午"])
    }

    @Test fun levelsLabelAndRankUnknownValuesInTheMiddle() {
        assertEquals(listOf("高", "中", "低"), listOf("high", "odd", "low").map(Levels::importanceLabel))
        assertEquals(listOf("必须", "应该", "可选"), listOf("must", "", "optional").map(Levels::necessityLabel))
        assertEquals(listOf(0, 1, 2), listOf("high", "odd", "low").map(Levels::importanceRank))
        assertEquals(listOf(0, 1, 2), listOf("must", "odd", "optional").map(Levels::necessityRank))
    }

    @Test fun normalizeServerKeepsRealAddressesAndReplacesLocalOnes() {
        val public = SettingsStore.PUBLIC_SERVER
        listOf("", "http://localhost:3000", "http://127.0.0.1", "http://10.0.2.2:5000", "http://192.168.1.5:3000",
            "http://10.1.2.3", "https://todo.example:8787", "http://0.0.0.0:18787").forEach {
            assertEquals(it, public, SettingsStore.normalizeServer(it))
        }
        assertEquals("http://127.0.0.2:5000", SettingsStore.normalizeServer(" http://127.0.0.2:5000/ "))
        assertEquals("https://todo.example.com", SettingsStore.normalizeServer("https://todo.example.com//"))
    }
}

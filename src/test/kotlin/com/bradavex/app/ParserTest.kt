package com.bradavex.app

import com.bradavex.app.ai.Parser
import com.bradavex.app.data.OfflineDrafts
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The model's reply and typed text: Parser and OfflineDrafts. */
class ParserTest {
    /**
     * Epoch millis for that local date and clock time in the system zone, with minute defaulting
     * to 0.
     */
    private fun at(date: LocalDate, hour: Int, minute: Int = 0) =
        date.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * A getter, so every use reads the clock again.
     */
    private val today get() = LocalDate.now()

    @Test fun extractsJsonFromFencesAndProse() {
        // The JSON is found inside a json fence that follows prose, and 2030-01-02 15:30 becomes
        // millis at that local minute.
        val fenced = Parser.parse("好的：\n```json\n{\"items\":[{\"content\":\"买菜\",\"time\":\"2030-01-02 15:30\"}]}\n```")
        assertEquals("买菜", fenced.single().content)
        assertEquals(at(LocalDate.of(2030, 1, 2), 15, 30), fenced.single().timeMillis)

        val levels = Parser.parse("{\"todos\":[{\"title\":\"开会\",\"priority\":\"高\",\"必要性\":\"必须\"}, 3, {\"note\":\"无内容\"}]}")
        assertEquals(listOf(Triple("开会", "high", "must")), levels.map { Triple(it.content, it.importance, it.necessity) })

        assertEquals(listOf("洗车", "买花"), Parser.parse("[{\"content\":\"洗车\"},{\"content\":\"买花\"}]").map { it.content })

        // Text with no JSON must throw JSONException rather than return an empty list. The
        // AssertionError fires only if parse returns normally.
        try {
            Parser.parse("模型没有给出 JSON")
            throw AssertionError("parsed prose")
        } catch (_: JSONException) {
        }
    }

    @Test fun keysInOrderAndTheFieldFallbacks() {
        val keys = Parser.parse("{\"items\":\"x\",\"todos\":[{\"内容\":\"甲\",\"地点\":\"null\"}],\"待办\":[{\"content\":\"乙\"}]}")
        assertEquals("甲", keys.single().content)
        assertNull(keys.single().location)

        // An object with no list is read as one draft. The time 无 is unusable, so timeText
        // 2030年3月4日 is parsed instead, and a date with no clock time gets 9:00.
        val single = Parser.parse("{\"content\":\"只有一条\",\"time\":\"无\",\"timeText\":\"2030年3月4日\"}").single()
        assertEquals(at(LocalDate.of(2030, 3, 4), 9), single.timeMillis)
        assertEquals("2030年3月4日", single.timeText)

        // 月底 does not resolve to an instant, so timeMillis stays null while the phrase is kept in
        // timeText.
        val vague = Parser.parse("{\"items\":[{\"task\":\"交材料\",\"due\":\"月底\"}]}").single()
        assertEquals(listOf<Any?>(null, "月底"), listOf(vague.timeMillis, vague.timeText))

        // A 300-character content is cut to 200, and a note of 80 characters appears.
        val long = Parser.parse("{\"content\":\"${"字".repeat(300)}\"}").single()
        assertEquals(listOf(200, 80), listOf(long.content.length, long.note!!.length))
    }

    @Test fun timePhrases() {
        assertEquals(at(today.plusDays(1), 15), Parser.parseTime("明天下午3点"))
        assertEquals(at(today.plusDays(3), 20, 30), Parser.parseTime("大后天晚上八点半"))
        assertEquals(at(LocalDate.of(2031, 5, 6), 8, 30), Parser.parseTime("2031年5月6日 8:30"))
        val inThree = Parser.parseTime("3小时后")!! - System.currentTimeMillis()
        // Allows up to 5 seconds between the parse and the clock read that follows it.
        assertTrue(inThree in 3 * 3_600_000L - 5_000..3 * 3_600_000L)
        // dayOfWeek is 1 for Monday, so 4 - (value - 1) + 7 is the day count to Friday of next
        // week. On a Wednesday that is 4 - 2 + 7 = 9. A day with no clock time gets 9:00.
        val friday = today.plusDays((4 - (today.dayOfWeek.value - 1) + 7).toLong())
        assertEquals(at(friday, 9), Parser.parseTime("下周五"))
        // A bare clock time means today if it is still ahead, otherwise tomorrow.
        val tenThirty = if (LocalTime.now().isBefore(LocalTime.of(10, 30))) today else today.plusDays(1)
        assertEquals(at(tenThirty, 10, 30), Parser.parseTime("十点半"))
        assertNull(Parser.parseTime("第3点"))
        assertNull(Parser.parseTime("未知"))
        assertEquals(at(LocalDate.of(2030, 1, 2), 9), Parser.parseTime("2030/01/02"))
        assertEquals(
            LocalDateTime.of(2030, 1, 2, 7, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            Parser.parseTime("2030-01-02T07:05"),
        )
    }

    @Test fun offlineDraftsSplitSentencesAndStripBullets() {
        // The marks 。 and ！ end items.
        assertEquals(listOf("买牛奶", "取快递"), OfflineDrafts.fromShare("买牛奶。取快递！", emptyList()).map { it.content })
        // Bullets and numbering (-, 2、, •, 3)) are stripped, the repeated 买牛奶 is kept once, and a
        // line that is only a bullet yields nothing.
        assertEquals(
            listOf("买牛奶", "交电费", "修车"),
            OfflineDrafts.fromShare("- 买牛奶\n2、交电费\n• 买牛奶\n3) 修车\n-", emptyList()).map { it.content },
        )
        // 紧急 sets high and 必须 sets must, and the time inside the line is still parsed. timeText
        // holds the same text as content.
        val urgent = OfflineDrafts.fromLine("紧急：必须明天下午3点交报告")
        assertEquals(listOf("high", "must"), listOf(urgent.importance, urgent.necessity))
        assertEquals(at(today.plusDays(1), 15), urgent.timeMillis)
        assertEquals(urgent.content, urgent.timeText)
    }

    @Test fun offlineDraftsShareOutImages() {
        val dir = Files.createTempDirectory("drafts").toFile()
        val paths = ('a'..'e').map { File(dir, "$it.jpg").apply { writeText("$it") }.path }
        // Three lines share five images: a, b and c go one per draft in order, and the spare d and
        // e join the first draft.
        val drafts = OfflineDrafts.fromShare("甲事\n乙事\n丙事", paths)
        assertEquals(listOf(listOf("a", "d", "e"), listOf("b"), listOf("c")),
            drafts.map { d -> d.imagePaths.map { File(it).nameWithoutExtension } })

        // With no text, the one existing image becomes a single draft with the default content.
        // gone.jpg does not exist and is dropped.
        val onlyImages = OfflineDrafts.fromShare(null, listOf(paths[0], File(dir, "gone.jpg").path))
        assertEquals("查看导入的图片", onlyImages.single().content)
        assertEquals(listOf(paths[0]), onlyImages.single().imagePaths)
        // Whitespace-only text with no images gives an empty list.
        assertTrue(OfflineDrafts.fromShare("  ", emptyList()).isEmpty())
    }
}

package com.bradavex.app.data

import com.bradavex.app.ai.Parser
import java.io.File

object OfflineDrafts {
    fun fromShare(text: String?, imagePaths: List<String>): List<TodoDraft> {
        val sourceText = text?.trim()?.takeIf { it.isNotBlank() }
        val lines = split(sourceText)
        if (lines.isEmpty()) {
            // When no usable lines remain, a single draft with the fixed placeholder content is
            // made only if images were shared, so an image-only share still yields one item.
            return if (imagePaths.isEmpty()) emptyList() else listOf(draft("查看导入的图片", sourceText, imagePaths))
        }
        return lines.mapIndexed { index, line ->
            draft(line, sourceText, imagesFor(imagePaths, lines.size, index))
        }
    }

    fun fromLine(text: String, imagePaths: List<String> = emptyList()): TodoDraft {
        val source = text.trim()
        return draft(source.ifBlank { "查看导入的图片" }, source.ifBlank { null }, imagePaths)
    }

    private fun draft(content: String, source: String?, imagePaths: List<String>): TodoDraft {
        // The time is parsed from the item itself first, and the whole source text is used only
        // when the item gives none.
        val time = Parser.parseTime(content) ?: Parser.parseTime(source)
        // Content is capped at 200 chars and timeText at 32, and imagePaths keeps only files that
        // exist at this moment, so a draft may carry fewer images than were passed.
        return TodoDraft(
            content = content.take(200),
            timeMillis = time,
            timeText = if (time != null) content.take(32) else null,
            location = null,
            importance = if (urgent.containsMatchIn(content)) "high" else "medium",
            necessity = if (must.containsMatchIn(content)) "must" else "should",
            note = null,
            sourceText = source,
            imagePaths = imagePaths.filter { File(it).exists() }
        )
    }

    private fun split(text: String?): List<String> {
        val cleaned = text?.replace("\r", "")?.trim().orEmpty()
        if (cleaned.isEmpty()) return emptyList()
        var parts = cleaned.split(Regex("\n+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // A single line may still hold several sentences.
        if (parts.size == 1) {
            // Sentence pieces shorter than 2 chars are dropped, and the sentence split replaces
            // the single line only if it yields more than one piece.
            val sentences = parts[0].split(Regex("[。！？；!?;]+"))
                .map { it.trim() }
                .filter { it.length >= 2 }
            if (sentences.size > 1) parts = sentences
        }
        val seen = linkedSetOf<String>()
        val result = mutableListOf<String>()
        for (part in parts) {
            // The bullet or number prefix is stripped before the length check and dedupe, so "1.
            // Call" and "- Call" become one item; the loop stops once 12 items are kept.
            val item = part.replace(bullet, "").trim()
            if (item.length < 2 || !seen.add(item)) continue
            result += item
            if (result.size >= 12) break
        }
        return result
    }

    private fun imagesFor(paths: List<String>, count: Int, index: Int): List<String> {
        if (paths.isEmpty()) return emptyList()
        if (count <= 1) return paths
        // Example with 3 lines and 5 paths: index 0 gets p0, p3 and p4, index 1 gets p1, and index
        // 2 gets p2. With fewer paths than lines, the later lines get none.
        if (index == 0 && paths.size > count) return listOf(paths.first()) + paths.drop(count)
        val own = paths.getOrNull(index)
        return if (own == null) emptyList() else listOf(own)
    }

    private val bullet = Regex("^\\s*(?:[-*•·]|\\d+[.、)）])\\s*")
    private val urgent = Regex("紧急|马上|立刻|尽快|asap", RegexOption.IGNORE_CASE)
    private val must = Regex("必须|务必|一定要|一定得")
}

package com.bradavex.app.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.bradavex.app.reminder.Reminders
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// 备份：不带服务器字段。用系统分享面板，可以存文件也可以发出去。
object Backup {

    fun share(context: Context) {
        val todos = TodoStore.get(context).all()
        val arr = JSONArray()
        // Nullable fields are written as JSONObject.NULL instead of being left out, and
        // optText/optLongOrNull read those back as null. Ids and imagePaths are not exported, so
        // import always builds fresh drafts without images.
        todos.forEach { t ->
            arr.put(
                JSONObject()
                    .put("content", t.content)
                    .put("timeMillis", t.timeMillis ?: JSONObject.NULL)
                    .put("timeText", t.timeText ?: JSONObject.NULL)
                    .put("location", t.location ?: JSONObject.NULL)
                    .put("importance", t.importance)
                    .put("necessity", t.necessity)
                    .put("note", t.note ?: JSONObject.NULL)
                    .put("sourceText", t.sourceText ?: JSONObject.NULL)
                    .put("createdAt", t.createdAt)
                    .put("completedAt", t.completedAt ?: JSONObject.NULL)
            )
        }
        val root = JSONObject()
            .put("app", "bradavex")
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
            .put("todos", arr)

        // The file name is fixed, so each export overwrites the previous one in cache/export;
        // mkdirs does nothing when the directory already exists.
        val dir = File(context.cacheDir, "export").apply { mkdirs() }
        val file = File(dir, "bradavex-todos.json")
        file.writeText(root.toString(2))

        // The authority must match a FileProvider declared as the package name plus ".files" with
        // a path covering cache/export, or getUriForFile throws IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "识办待办")
            // The read grant together with clipData lets the app picked in the chooser open the
            // content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri("bradavex-todos.json", uri)
        }
        context.startActivity(Intent.createChooser(intent, "导出待办"))
    }

    // 按每条待办写进本地库，再排提醒。
    fun importJson(context: Context, text: String): Int {
        // Any parse failure is rethrown through error() as an IllegalStateException, so callers
        // get one message for every non-JSON input.
        val root = try {
            JSONObject(text)
        } catch (_: Exception) {
            error("这不是识办的备份文件")
        }
        val arr = root.takeIf { it.has("todos") }?.getJSONArray("todos") ?: error("这不是识办的备份文件")
        val store = TodoStore.get(context)
        var added = 0
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val content = obj.optString("content").trim()
            // Entries with missing or whitespace-only content are skipped and not counted.
            if (content.isEmpty()) continue
            // A missing or null createdAt falls back to the import time.
            val createdAt = obj.optLongOrNull("createdAt") ?: System.currentTimeMillis()
            val id = store.insert(
                TodoDraft(
                    content = content,
                    timeMillis = obj.optLongOrNull("timeMillis"),
                    timeText = obj.optText("timeText"),
                    location = obj.optText("location"),
                    importance = obj.optString("importance").ifBlank { Levels.MEDIUM },
                    necessity = obj.optString("necessity").ifBlank { Levels.SHOULD },
                    note = obj.optText("note"),
                    sourceText = obj.optText("sourceText"),
                    imagePaths = emptyList()
                ),
                createdAt = createdAt,
                completedAt = obj.optLongOrNull("completedAt")
            )
            // The reminder is built from the row read back by id, not from the draft. If get
            // returns null, no reminder is set but the entry is still counted.
            store.get(id)?.let { Reminders.sync(context, it) }
            added += 1
        }
        // Example: three entries, one with content "  ", give 2 inserts and return 2.
        return added
    }

    /**
     * Example: missing, JSON null or "  " all give null, and " office " gives "office".
     */
    private fun JSONObject.optText(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).trim().ifBlank { null } else null

    /**
     * optLong on a non-numeric value such as "abc" yields 0, not null.
     */
    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key) else null
}

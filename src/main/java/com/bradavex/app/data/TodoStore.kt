package com.bradavex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/** 本地 SQLite 待办存储。 */
class TodoStore private constructor(context: Context) {

    private class TodoDb(context: Context) : SQLiteOpenHelper(context, "bradavex.db", null, 3) {

        override fun onConfigure(db: SQLiteDatabase) {
            // WAL 让读不阻塞写。
            db.enableWriteAheadLogging()
        }

        override fun onCreate(db: SQLiteDatabase) {
            // Fresh installs get the version 3 schema here and never run `onUpgrade`, so these
            // columns must stay in step with the upgrade steps.
            db.execSQL(
                """
                CREATE TABLE todos (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    content TEXT NOT NULL,
                    time_millis INTEGER,
                    time_text TEXT,
                    location TEXT,
                    importance TEXT NOT NULL,
                    necessity TEXT NOT NULL,
                    note TEXT,
                    source_text TEXT,
                    images TEXT,
                    created_at INTEGER NOT NULL,
                    completed_at INTEGER,
                    server_id TEXT,
                    updated_at INTEGER NOT NULL DEFAULT 0,
                    dirty INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent(),
            )
            // This index serves `findByServerId`.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_todos_server_id ON todos(server_id)")
        }

        /**
         * The steps are cumulative: a version 1 database runs both blocks in order, so each later
         * step may assume the earlier columns exist.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE todos ADD COLUMN server_id TEXT")
            }
            if (oldVersion < 3) {
                // SQLite only accepts adding a NOT NULL column when a default is given, so old
                // rows first get 0 and the UPDATE below replaces it.
                db.execSQL("ALTER TABLE todos ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE todos ADD COLUMN dirty INTEGER NOT NULL DEFAULT 0")
                // 旧数据视作“从未脏”：updated_at 从 created_at 起算。
                db.execSQL("UPDATE todos SET updated_at = created_at WHERE updated_at = 0")
            }
        }

        override fun onOpen(db: SQLiteDatabase) {
            // 写入竞争时等待一段时间，而非直接抛 SQLITE_BUSY。
            db.rawQuery("PRAGMA busy_timeout=3000", null).use { it.moveToFirst() }
            // onUpgrade 不建索引，打开时保证索引存在。
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_todos_server_id ON todos(server_id)")
        }
    }

    private val appContext = context.applicationContext
    /**
     * Opened eagerly in the constructor; this same object is the monitor every method synchronizes
     * on, and since monitors are reentrant, nested calls such as `replaceIfFresh` → `get` don't
     * deadlock.
     */
    private val db = TodoDb(appContext).writableDatabase

    fun all(): List<Todo> = synchronized(db) {
        db.query("todos", null, null, null, null, null, "created_at DESC").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.toTodo()) }
        }
    }

    fun get(id: Long): Todo? = synchronized(db) {
        db.query("todos", null, "id=?", arrayOf(id.toString()), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.toTodo() else null
        }
    }

    /**
     * Example: serverId "abc" makes dirty false, while null or blank makes it true; `updatedAt`
     * defaults to `createdAt`.
     */
    fun insert(
        draft: TodoDraft,
        serverId: String? = null,
        createdAt: Long = System.currentTimeMillis(),
        completedAt: Long? = null,
        updatedAt: Long = createdAt,
        // 自带 serverId 时默认视为已同步。
        dirty: Boolean = serverId.isNullOrBlank(),
    ): Long = synchronized(db) {
        val id = db.insert(
            "todos",
            null,
            draft.toValues(createdAt, completedAt, serverId, updatedAt, dirty),
        )
        // `SQLiteDatabase.insert` returns -1 on failure, which becomes an IllegalStateException
        // here.
        check(id >= 0) { "本地保存失败" }
        changed()
        id
    }

    fun findByServerId(serverId: String): Todo? = synchronized(db) {
        // The schema doesn't make `server_id` unique, so with duplicates this returns whichever
        // matching row the cursor yields first.
        db.query("todos", null, "server_id=?", arrayOf(serverId), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.toTodo() else null
        }
    }

    /** 完整更新一条（含 dirty/updated_at）。 */
    fun update(todo: Todo) = synchronized(db) {
        // Rewrites every column except `id` and `created_at`; an unknown id updates nothing, yet
        // `changed()` still fires.
        val values = ContentValues().apply {
            put("content", todo.content)
            putMillis("time_millis", todo.timeMillis)
            putText("time_text", todo.timeText)
            putText("location", todo.location)
            put("importance", todo.importance)
            put("necessity", todo.necessity)
            putText("note", todo.note)
            putText("source_text", todo.sourceText)
            // `toTodo` splits this on line breaks, trims and drops empties, so a path containing a
            // newline would come back as two paths.
            put("images", todo.imagePaths.joinToString("\n"))
            putMillis("completed_at", todo.completedAt)
            putText("server_id", todo.serverId)
            put("updated_at", todo.updatedAt)
            put("dirty", if (todo.dirty) 1 else 0)
        }
        db.update("todos", values, "id=?", arrayOf(todo.id.toString()))
        changed()
    }

    /**
     * 用云端快照刷新本条：云端更新即覆盖（不带脏标），已追平/更新则保留。
     * 返回是否发生了覆盖。
     */
    fun replaceIfFresh(todo: Todo): Boolean = synchronized(db) {
        val existing = get(todo.id) ?: return@synchronized false
        if (keepLocal(existing, todo.updatedAt)) return@synchronized false
        // The stored copy mirrors the cloud, so it is saved as clean.
        update(todo.copy(dirty = false))
        true
    }

    /**
     * 从后端拿到待办 id 后，安全地标记已同步，避免覆盖一次“拿到 id 之前”的用户编辑。
     * 仅当创建后未被改动（updated_at 仍等于创建快照）才清脏；serverId 非空且不同时补上。
     */
    fun markClean(id: Long, updatedAt: Long, serverId: String? = null, unlessNewerThan: Long) =
        synchronized(db) {
            val existing = get(id) ?: return@synchronized
            val values = ContentValues()
            if (!serverId.isNullOrBlank() && existing.serverId != serverId) {
                values.put("server_id", serverId)
            }
            // `unlessNewerThan` is the `updated_at` seen when the upload began. Example: created
            // at 1000, then edited locally to 1500 before the response; the call passes 1000,
            // which doesn't match, so the row stays dirty, though `server_id` is still stored.
            if (existing.updatedAt == unlessNewerThan) {
                values.put("dirty", 0)
                values.put("updated_at", updatedAt)
            }
            // Skips the write when nothing changed; this method never calls `changed()`.
            if (values.size() > 0) db.update("todos", values, "id=?", arrayOf(id.toString()))
            Unit
        }

    /**
     * Example: dirty local at 2000 against remote 2000 keeps local; clean local at 2000 against
     * remote 2000 takes the remote copy; clean local at 2001 keeps local.
     */
    private fun keepLocal(existing: Todo, remoteUpdatedAt: Long): Boolean =
        // 保留规则：本地有未同步脏改且不旧于云端（含双方停留在同毫秒的场景）→ 不覆盖；
        // 本地干净但严格新于云端 → 也不覆盖；其余以云端为准 → 覆盖。
        if (existing.dirty && existing.updatedAt >= remoteUpdatedAt) true
        else if (!existing.dirty && existing.updatedAt > remoteUpdatedAt) true
        else false

    /** 替换图片路径。返回是否有变化。 */
    fun setImages(id: Long, paths: List<String>): Boolean = synchronized(db) {
        val todo = get(id) ?: return@synchronized false
        // List equality is order-sensitive, so reordering the same paths counts as a change.
        if (todo.imagePaths == paths) return@synchronized false
        update(todo.copy(imagePaths = paths))
        true
    }

    /** 把云端图路径灌入本地：本地文件仍存在则保留本地路径，否则用云端。返回是否有变化。 */
    fun fillImages(id: Long, downloaded: List<String?>): Boolean = synchronized(db) {
        val cur = get(id) ?: return@synchronized false
        val existing = cur.imagePaths
        // Merges by position. Example: existing [a (file present), b (file missing)] and
        // downloaded [null, y, z] give [a, y, z]; a slot whose local file is gone and whose remote
        // entry is null is dropped.
        val merged = (0 until maxOf(existing.size, downloaded.size)).mapNotNull { i ->
            val local = existing.getOrNull(i)
            val remote = downloaded.getOrNull(i)
            if (local != null && File(local).exists()) local else remote
        }.filter { it.isNotBlank() }
        // An empty merge never clears the paths already stored.
        if (merged.isEmpty() || merged == existing) return@synchronized false
        update(cur.copy(imagePaths = merged))
        true
    }

    /** 本地编辑：写脏并记录更新时间。返回受影响行数。 */
    fun setCompleted(id: Long, completed: Boolean): Int = synchronized(db) {
        val values = ContentValues().apply {
            // `completed_at` and `updated_at` read the clock separately, so they can differ by a
            // millisecond.
            if (completed) put("completed_at", System.currentTimeMillis()) else putNull("completed_at")
            put("dirty", 1)
            put("updated_at", System.currentTimeMillis())
        }
        // Returns 0 for an unknown id, but `changed()` still fires.
        db.update("todos", values, "id=?", arrayOf(id.toString())).also { changed() }
    }

    fun delete(id: Long, purgeFiles: Boolean = true) = synchronized(db) {
        // The row is read first to learn its image paths; files are purged after the row is gone,
        // so its own paths no longer count as in use.
        val todo = get(id) ?: return@synchronized
        db.delete("todos", "id=?", arrayOf(id.toString()))
        if (purgeFiles) purgeUnused(todo.imagePaths)
        changed()
    }

    /** 删除不再被任何待办引用的图片文件。 */
    fun purgeUnused(paths: List<String>) = synchronized(db) {
        // A path still referenced by any other row is kept.
        val inUse = all().flatMap { it.imagePaths }.toSet()
        for (path in paths) if (path !in inUse) File(path).delete()
    }

    fun clearAll() = synchronized(db) {
        // Paths are collected before the delete; afterwards `all()` is empty, so every collected
        // file is removed.
        val images = all().flatMap { it.imagePaths }
        db.delete("todos", null, null)
        purgeUnused(images)   // 清图片要与清数据同步，否则留下无主文件
        changed()
    }

    // region 映射

    private fun changed() { onChange?.invoke(appContext) }

    /**
     * Same column set as `update`, plus `created_at`.
     */
    private fun TodoDraft.toValues(
        createdAt: Long,
        completedAt: Long?,
        serverId: String?,
        updatedAt: Long,
        dirty: Boolean,
    ) =
        ContentValues().apply {
            put("content", content)
            putMillis("time_millis", timeMillis)
            putText("time_text", timeText)
            putText("location", location)
            put("importance", importance)
            put("necessity", necessity)
            putText("note", note)
            putText("source_text", sourceText)
            put("images", imagePaths.joinToString("\n"))
            put("created_at", createdAt)
            putMillis("completed_at", completedAt)
            putText("server_id", serverId)
            put("updated_at", updatedAt)
            put("dirty", if (dirty) 1 else 0)
        }

    private fun ContentValues.putMillis(key: String, value: Long?) = if (value == null) putNull(key) else put(key, value)

    /**
     * Blank text is stored as NULL and so reads back as null.
     */
    private fun ContentValues.putText(key: String, value: String?) = if (value.isNullOrBlank()) putNull(key) else put(key, value)

    /**
     * NULL `importance` or `necessity` read back as "medium" and "should".
     */
    private fun Cursor.toTodo(): Todo = Todo(
        id = getLong(getColumnIndexOrThrow("id")),
        content = getString(getColumnIndexOrThrow("content")),
        timeMillis = optLong("time_millis"),
        timeText = optString("time_text"),
        location = optString("location"),
        importance = optString("importance") ?: "medium",
        necessity = optString("necessity") ?: "should",
        note = optString("note"),
        sourceText = optString("source_text"),
        imagePaths = optString("images").orEmpty().lineSequence().map(String::trim).filter(String::isNotEmpty).toList(),
        createdAt = getLong(getColumnIndexOrThrow("created_at")),
        completedAt = optLong("completed_at"),
        serverId = optString("server_id"),
        updatedAt = optLong("updated_at") ?: createdAtFallback(),
        dirty = optInt("dirty") == 1,
    )

    /**
     * Used when `updated_at` is NULL or absent; falls back to `created_at`, or 0 if that is
     * unavailable too.
     */
    private fun Cursor.createdAtFallback(): Long {
        val idx = getColumnIndex("created_at")
        return if (idx >= 0 && !isNull(idx)) getLong(idx) else 0L
    }

    /**
     * A missing column and a NULL value both yield null, as `optString` does; `optInt` yields 0
     * instead, which makes `dirty` false.
     */
    private fun Cursor.optLong(column: String): Long? {
        val idx = getColumnIndex(column)
        return if (idx < 0 || isNull(idx)) null else getLong(idx)
    }

    private fun Cursor.optInt(column: String): Int {
        val idx = getColumnIndex(column)
        return if (idx < 0 || isNull(idx)) 0 else getInt(idx)
    }

    private fun Cursor.optString(column: String): String? {
        val idx = getColumnIndex(column)
        return if (idx < 0 || isNull(idx)) null else getString(idx)
    }

    // endregion

    companion object {
        /** 全局变更监听，订阅本地待办变化。 */
        var onChange: ((Context) -> Unit)? = null

        @Volatile private var instance: TodoStore? = null
        /**
         * Double-checked locking on the volatile field; after the first call the context argument
         * is ignored.
         */
        fun get(context: Context): TodoStore = instance ?: synchronized(this) {
            instance ?: TodoStore(context.applicationContext).also { instance = it }
        }
    }
}

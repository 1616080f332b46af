package com.bradavex.app

import android.database.sqlite.SQLiteDatabase
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.data.TodoStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local store: upgrades, merging remote snapshots, marking clean, images. */
@RunWith(RobolectricTestRunner::class)
class TodoStoreTest {
    private fun oldDatabase(version: Int) {
        TestSupport.freshStore()
        // The singleton is cleared again, and the database file and its WAL, shm and journal files
        // are deleted. The next get then opens the hand-built file and upgrades it.
        TodoStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val file = app.getDatabasePath("bradavex.db")
        listOf("", "-wal", "-shm", "-journal").forEach { File(file.path + it).delete() }
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            val serverId = if (version >= 2) ", server_id TEXT" else ""
            db.execSQL("CREATE TABLE todos (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL, time_millis INTEGER, " +
                "time_text TEXT, location TEXT, importance TEXT NOT NULL, necessity TEXT NOT NULL, note TEXT, source_text TEXT, " +
                "images TEXT, created_at INTEGER NOT NULL, completed_at INTEGER$serverId)")
            db.execSQL("INSERT INTO todos (content, importance, necessity, created_at) VALUES (?, 'high', 'must', 1234)", arrayOf("旧的"))
            if (version >= 2) db.execSQL("UPDATE todos SET server_id = ?", arrayOf("s1"))
            db.version = version
        }
    }

    @Test fun upgradesFromVersionsOneAndTwo() {
        for (version in 1..2) {
            oldDatabase(version)
            val old = TodoStore.get(app).all().single()
            assertEquals(listOf("旧的", 1234L, false, if (version == 2) "s1" else null),
                listOf(old.content, old.updatedAt, old.dirty, old.serverId))
        }
    }

    @Test fun replaceIfFreshKeepsNewerOrDirtyLocalRows() {
        val store = TestSupport.freshStore()
        val id = store.insert(draft("本地"), updatedAt = 2000, dirty = true)
        val remote = store.get(id)!!.copy(content = "云端", updatedAt = 2000)
        // A dirty local row is never overwritten, even by an equal updatedAt. Once the row is
        // clean, an equal updatedAt is enough, and the stored row stays clean whatever the
        // snapshot says. A snapshot older than the row is refused.
        assertFalse(store.replaceIfFresh(remote))
        store.update(store.get(id)!!.copy(dirty = false))
        assertTrue(store.replaceIfFresh(remote.copy(dirty = true)))
        assertEquals("云端" to false, store.get(id)!!.let { it.content to it.dirty })
        store.update(store.get(id)!!.copy(updatedAt = 3000))
        assertFalse(store.replaceIfFresh(remote.copy(content = "更旧")))
    }

    @Test fun markCleanKeepsEditsMadeBeforeTheServerAnswered() {
        val store = TestSupport.freshStore()
        val id = store.insert(draft("新建"), createdAt = 1000)
        store.update(store.get(id)!!.copy(content = "改过", updatedAt = 1500, dirty = true))
        // dirty is cleared only if the row's updatedAt is not past unlessNewerThan. With 1500 past
        // 1000, the edit stays dirty but the server id is recorded. With 1500 it is cleared and
        // updatedAt becomes 9000.
        store.markClean(id, 9000, "srv", unlessNewerThan = 1000)
        assertEquals(Triple("srv", true, 1500L), store.get(id)!!.let { Triple(it.serverId, it.dirty, it.updatedAt) })
        store.markClean(id, 9000, "srv", unlessNewerThan = 1500)
        assertEquals(false to 9000L, store.get(id)!!.let { it.dirty to it.updatedAt })
    }

    @Test fun fillImagesMergesByPositionAndPurgeKeepsSharedFiles() {
        val store = TestSupport.freshStore()
        val kept = File(app.filesDir, "a.jpg").apply { writeText("a") }.path
        val id = store.insert(draft("图", images = listOf(kept, "/gone/b.jpg")))
        // Merging goes by position. The existing file keeps its slot and x is ignored, the missing
        // path with a null replacement is dropped, and z fills the third slot.
        assertTrue(store.fillImages(id, listOf("x", null, "z")))
        assertEquals(listOf(kept, "z"), store.get(id)!!.imagePaths)
        assertFalse(store.fillImages(store.insert(draft("无图")), listOf(" ", null)))

        val shared = File(app.filesDir, "s.jpg").apply { writeText("s") }
        val own = File(app.filesDir, "o.jpg").apply { writeText("o") }
        val first = store.insert(draft("一", images = listOf(shared.path, own.path)))
        store.insert(draft("二", images = listOf(shared.path)))
        // delete removes only files that no other row references. clearAll deletes the remaining
        // files and every row.
        store.delete(first)
        assertTrue(shared.exists())
        assertFalse(own.exists())
        store.clearAll()
        assertFalse(shared.exists())
        assertNull(store.get(id))
    }
}

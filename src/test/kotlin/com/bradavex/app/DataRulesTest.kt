/*
 * Robolectric tests of backup export and import, account switching, release notes and API error
 * handling against the stub server. Each test starts from a fresh store, and settings builds a new
 * SettingsStore on every access so reads see the latest stored values.
 */
package com.bradavex.app

import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.data.Account
import com.bradavex.app.data.Backup
import com.bradavex.app.data.Changelog
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.TodoDraft
import com.bradavex.app.data.TodoStore
import com.bradavex.app.net.ApiClient
import com.bradavex.app.net.ApiException
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Backup, Account, Changelog and ApiClient rules. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private lateinit var store: TodoStore
    private val settings get() = SettingsStore(app)

    @Before fun setUp() { store = TestSupport.freshStore() }

    /**
     * Runs block, asserts the exception message equals message and returns the exception for
     * further checks; a block that does not throw fails the test.
     */
    private fun fails(message: String, block: () -> Unit): Exception {
        try {
            block()
        } catch (e: Exception) {
            assertEquals(message, e.message)
            return e
        }
        // Thrown after the try, so the catch cannot swallow it.
        throw AssertionError("no failure: $message")
    }

    @Test fun backupRoundTripsAndRejectsOtherFiles() {
        // Every field is set, plus created and completed stamps, so the round trip checks them
        // all.
        val id = store.insert(TodoDraft("交房租", 1_900_000_000_000L, "月初", "家里", "high", "must", "转账", "月初交房租", emptyList()),
            createdAt = 1000, completedAt = 2000)
        store.insert(draft("无时间"))
        // Exporting through a real MainActivity writes the backup file read on the next line.
        Backup.share(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val text = File(File(app.cacheDir, "export"), "bradavex-todos.json").readText()
        val before = store.get(id)!!
        // The store is wiped so the import starts from nothing.
        TestSupport.freshStore().clearAll()
        assertEquals(1, Backup.importJson(app, text.replace("\"content\": \"无时间\"", "\"content\": \" \"")))
        val back = TodoStore.get(app).all().first { it.content == "交房租" }
        // Only id, updatedAt and dirty may differ after the round trip.
        assertEquals(before.copy(id = back.id, updatedAt = back.updatedAt, dirty = back.dirty), back)
        // An empty array, an object with a different key and plain text all fail with the same
        // message.
        listOf("[]", "{\"todo\": []}", "随手记").forEach { fails("这不是识办的备份文件") { Backup.importJson(app, it) } }
    }

    @Test fun adoptWipesTheCacheOnlyWhenTheAccountChanges() {
        val id = store.insert(draft("我的", System.currentTimeMillis() + 3_600_000L))
        Reminders.snoozeIn(app, id, 10)
        Account.adopt(app, "", "u1")
        Account.adopt(app, "u1", "u1")
        assertEquals(1, store.all().size)
        Account.adopt(app, "u1", "u2")
        assertTrue(store.all().isEmpty())
        assertNull(Reminders.activeSnooze(app, id))
        assertEquals("u2", settings.userId)
    }

    @Test fun releaseNotesPromptOnceForTheNewestRelease() {
        assertEquals(BuildConfig.VERSION_CODE, Changelog.latest().code)
        assertEquals(Changelog.releases.sortedByDescending { it.code }, Changelog.releases)
        assertEquals("· 设置底部可以查看更新记录。\n· 升级后第一次打开，会提示这一版改了什么。",
            Changelog.notes(Changelog.releases.first { it.code == 7 }))
        // Opening the main page with an older seen code updates it to 18, and the prompt then
        // declines to show again.
        settings.seenVersionCode = 17
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(18, settings.seenVersionCode)
        assertFalse(Changelog.promptIfNeeded(activity))
    }

    @Test fun apiErrorsCarryTheServersWordsAndA401ExpiresTheSession() {
        val client = ApiClient(settings)
        settings.serverUrl = TestSupport.stubUrl
        // Signed out, a call needing the account fails before reaching the service.
        fails("请先登录识办账号") { client.me() }
        val name = "e" + System.nanoTime()
        signIn(name)
        // A wrong password returns 400 and must leave the existing session signed in.
        val wrong = fails("用户名或密码不对") { client.login(name, "not-it") } as ApiException
        assertEquals(400, wrong.httpCode)
        assertTrue(settings.isLoggedIn)
        assertEquals(name, client.me().username)
        settings.token = "stale"
        // A stale token gets 401, the expired-session message, and clears the stored token.
        assertEquals(401, (fails("登录已失效，请重新登录") { client.listTodos() } as ApiException).httpCode)
        assertEquals("", settings.token)
        // A non-HTTP address probes as not ok.
        assertFalse(client.probe("ftp://example").ok)
        assertEquals("服务端工作正常", client.probe(TestSupport.stubUrl).headline)
    }
}

/*
 * Robolectric tests of SettingsActivity's account, model and about pages, each opened through
 * SettingsActivity.open with a page name. They cover sign-up, login as another account and logout,
 * and the GitHub flow, driven by fetching the URL the page hands to the browser. They also cover
 * display-name and password changes, model presets saved to the account, and update checks with
 * install. Results are read from the page text through screen, from the last toast, and from the
 * account through the ApiClient that signIn returns.
 */
package com.bradavex.app

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.click
import com.bradavex.app.TestSupport.dialog
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.open
import com.bradavex.app.TestSupport.screen
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.toast
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoStore
import com.bradavex.app.net.ApiClient
import com.bradavex.app.ui.ChangelogActivity
import com.bradavex.app.ui.SettingsActivity
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 账号, 模型 and 关于 pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsTest {
    private lateinit var store: TodoStore
    /**
     * A getter that builds a new SettingsStore on every use, so each read sees the current stored
     * values.
     */
    private val settings get() = SettingsStore(app)

    @Before fun setUp() { store = TestSupport.freshStore() }

    private fun page(name: String) = open(SettingsActivity::class.java, SettingsActivity.open(app, name)).get()

    private fun type(page: SettingsActivity, id: Int, text: String) = page.findViewById<EditText>(id).setText(text)

    @Test fun registerThenLogInAsAnotherAccountThenLogOut() {
        // The nanoTime suffix gives a username unused by earlier runs.
        val other = "b" + System.nanoTime()
        signIn(other).createTodo(draft("别的账号的待办"))
        settings.logout()
        val account = page(SettingsActivity.PAGE_ACCOUNT)
        // Empty credentials are refused with a toast.
        click(account, "登录")
        assertEquals("请填写用户名和密码", toast())
        val me = "a" + System.nanoTime()
        type(account, R.id.username, me)
        type(account, R.id.password, "secret1")
        click(account, "注册")
        // Registering also signs in, shows 已登录 and closes the page.
        until { account.isFinishing && toast() == "已登录" }
        assertEquals(me, settings.username)
        Sync.create(app, draft("我的待办"))

        settings.expireSession()
        val again = page(SettingsActivity.PAGE_ACCOUNT)
        type(again, R.id.username, other)
        type(again, R.id.password, "secret1")
        click(again, "登录")
        until { again.isFinishing }
        assertEquals(listOf("别的账号的待办"), store.all().map { it.content })

        val out = page(SettingsActivity.PAGE_ACCOUNT)
        click(out, "退出登录")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { toast() == "已退出" }
        assertFalse(settings.isLoggedIn)
        assertTrue(store.all().isEmpty())
    }

    /** Opens the authUrl that [page] handed to the browser, as the browser would. */
    private fun approveInBrowser(page: SettingsActivity) {
        // Waits for the ACTION_VIEW intent, then fetches its URL directly as a browser would,
        // which lets the waiting page finish the sign-in.
        until { shadowOf(page).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        URL(shadowOf(page).nextStartedActivity.data.toString()).readText()
    }

    @Test fun githubSignInAndBinding() {
        settings.serverUrl = TestSupport.stubUrl
        val login = page(SettingsActivity.PAGE_ACCOUNT)
        click(login, "使用 GitHub 登录")
        approveInBrowser(login)
        // The GitHub flows use the larger until bound of 15_000, and this login signs in as
        // octocat.
        until(15_000) { login.isFinishing }
        assertEquals("octocat", settings.username)

        val name = "c" + System.nanoTime()
        // The binding is made while signed in as a fresh password account. After logout, GitHub
        // login must return that account, not octocat.
        signIn(name)
        val bind = page(SettingsActivity.PAGE_ACCOUNT)
        click(bind, "绑定 GitHub")
        approveInBrowser(bind)
        until(15_000) { toast() == "已绑定 GitHub" }
        settings.logout()
        val relogin = page(SettingsActivity.PAGE_ACCOUNT)
        click(relogin, "使用 GitHub 登录")
        approveInBrowser(relogin)
        until(15_000) { relogin.isFinishing }
        assertEquals(name, settings.username)
    }

    @Test fun displayNameAndPassword() {
        val name = "d" + System.nanoTime()
        val api = signIn(name)
        val account = page(SettingsActivity.PAGE_ACCOUNT)
        assertTrue("已登录 $name" in screen(account))
        type(account, R.id.displayName, "小周")
        click(account, "保存显示名")
        until { toast() == "显示名已保存" }
        assertEquals("小周", api.me().displayName)

        type(account, R.id.oldPassword, "secret1")
        // short has five characters, below the six-character minimum, so the change is refused by
        // a toast before any request.
        type(account, R.id.newPassword, "short")
        account.findViewById<android.view.View>(R.id.changePassword).performClick()
        assertEquals("请填写当前密码，新密码至少 6 位", toast())
        type(account, R.id.newPassword, "longer-secret")
        account.findViewById<android.view.View>(R.id.changePassword).performClick()
        until { toast() == "密码已修改" }
        // Logging in with the new password through a fresh ApiClient shows the server stored it.
        assertEquals(name, ApiClient(settings).login(name, "longer-secret").username)
    }

    @Test fun modelPresetsAndSavingToTheAccount() {
        // Signed out, the model page only asks the user to log in.
        assertTrue("请先登录" in screen(page(SettingsActivity.PAGE_MODEL)))
        val api = signIn()
        val model = page(SettingsActivity.PAGE_MODEL)
        assertTrue("模型" in screen(model) && "退出登录" !in screen(model))
        // The DeepSeek preset fills the base URL and, as the saved config shows, the model
        // deepseek-chat. It also shows the note that images still go to Grok.
        click(model, "DeepSeek")
        assertEquals("https://api.deepseek.com", model.findViewById<EditText>(R.id.aiBaseUrl).text.toString())
        assertTrue("DeepSeek 只识别文字，图片仍用 Grok。" in screen(model))
        type(model, R.id.aiApiKey, "sk-test")
        // Saving writes base URL, model and API key into the account's ai config.
        click(model, "保存到账号")
        until { toast() == "识别配置已同步到账号" }
        val ai = api.me().ai
        assertEquals(listOf("https://api.deepseek.com", "deepseek-chat", "sk-test"), listOf(ai.baseUrl, ai.model, ai.apiKey))
        // The Grok preset switches the model field to grok-4.7.
        click(model, "Grok")
        assertEquals("grok-4.7", model.findViewById<EditText>(R.id.aiModel).text.toString())
    }

    @Test fun aboutShowsVersionChangelogAndUpdates() {
        settings.serverUrl = TestSupport.stubUrl
        val about = page(SettingsActivity.PAGE_ABOUT)
        assertTrue("识办 1.4.13" in screen(about))
        click(about, "更新记录")
        val changelog = open(ChangelogActivity::class.java, shadowOf(about).nextStartedActivity).get()
        assertTrue(screen(changelog).containsAll(listOf("更新记录", "1.4.13", "1.1.0")))
        // Against TestSupport.stubUrl, the update check reports 已是最新版本.
        click(about, "检查更新")
        until { "已是最新版本" in screen(about) }

        // An unreachable server gives the cannot-connect message instead.
        settings.serverUrl = "http://127.0.0.2:9"
        click(about, "检查更新")
        until { "连不上识办服务，请检查地址和网络" in screen(about) }

        // A server from TestSupport.startStub with RELEASE_VERSION 1.5.0 and RELEASE_CODE 19
        // offers a newer release. Confirming the dialog downloads it and starts the install.
        settings.serverUrl = TestSupport.startStub(mapOf("RELEASE_VERSION" to "1.5.0", "RELEASE_CODE" to "19"))
        click(about, "检查更新")
        until { "发现 1.5.0" in screen(about) && dialog().isShowing }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { shadowOf(about).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(about).nextStartedActivity
        // The install intent carries the package-archive MIME type and read permission on its Uri.
        // The content behind that Uri must be the server's package body.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = app.contentResolver.openInputStream(install.data!!)!!.use { String(it.readBytes()) }
        assertEquals("placeholder package 1.5.0 (19)\n", bytes)
    }
}

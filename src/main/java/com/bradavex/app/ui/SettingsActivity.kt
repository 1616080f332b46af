/*
 * Drives one settings screen that shows one of four pages (account, server, model or about),
 * picked by an intent extra, and wires each page's buttons to network work. Each action reads its
 * fields on the UI thread, does its blocking work inside Io.run, then posts the result back
 * through Io.ui to update views, show a toast or close the screen. Password login, registration
 * and GitHub sign-in all end with Account.adopt followed by Sync.pull, and a failed pull still
 * leaves the user signed in. The page string stored in page steers both applyPage and
 * renderAccount, so it is set in onCreate before either runs.
 */
package com.bradavex.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bradavex.app.R
import com.bradavex.app.data.Account
import com.bradavex.app.data.AppUpdate
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.openChangelog
import com.bradavex.app.databinding.ActivitySettingsBinding
import com.bradavex.app.net.AccountProfile
import com.bradavex.app.net.ApiClient
import com.bradavex.app.net.ApiException
import com.bradavex.app.net.HealthReport
import com.bradavex.app.util.Io
import com.bradavex.app.util.toast

/** Connection and identity.
 *
 *  Account actions save a typed server URL first, so one screen works for
 *  both "connect my server" and "log in". */
class SettingsActivity : AppCompatActivity() {

    /**
     * Set once in onCreate before any listener can fire; every other method reaches views through
     * it.
     */
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Lazy so the store is built only once the activity can serve as its context; the background
     * blocks build their own SettingsStore over applicationContext instead.
     */
    private val settings by lazy { SettingsStore(this) }
    /**
     * Bumped for each GitHub attempt; a running poll loop compares the value it captured against
     * this field and stops once a newer attempt has moved it on.
     */
    private var githubTicket = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { finish() }
        binding.probeServer.setOnClickListener { probeServer() }

        // Falls back to the account page when the extra is missing; the value is not checked
        // against the four constants, so an unknown string hides the server, account and about
        // containers and gets the account title from the else branch.
        page = intent.getStringExtra(EXTRA_PAGE) ?: PAGE_ACCOUNT
        applyPage(page)

        // Fields are filled from saved settings before renderAccount runs, so the account page
        // opens showing stored values.
        binding.serverUrl.setText(settings.serverUrl)
        binding.username.setText(settings.username)
        binding.displayName.setText(settings.displayName)

        binding.aiBaseUrl.setText(settings.aiBaseUrl)
        binding.aiModel.setText(settings.aiModel)
        binding.aiApiKey.setText(settings.aiApiKey)
        // Toggles masking of the key field between visible and hidden password input.
        binding.showAiKey.setOnCheckedChangeListener { _, show ->
            binding.aiApiKey.inputType = if (show)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Changing inputType can change the typeface and move the cursor, so the typeface is
            // reset and the cursor is put back at the end of the text.
            binding.aiApiKey.typeface = android.graphics.Typeface.DEFAULT
            binding.aiApiKey.setSelection(binding.aiApiKey.text?.length ?: 0)
        }
        binding.saveAi.setOnClickListener { saveAi() }

        // One-tap provider presets. They only FILL the three fields — the
        // user still reviews and saves, so nothing changes until they mean
        // to. The key field is cleared.
        binding.presetGrok.setOnClickListener { applyPreset(deepseek = false) }
        binding.presetDeepseek.setOnClickListener { applyPreset(deepseek = true) }
        // Sets the note and key hint from the loaded base URL before any preset is tapped.
        showPresetNote()

        binding.version.text = "识办 1.4.13"
        binding.changelog.setOnClickListener { openChangelog() }
        binding.checkUpdate.setOnClickListener { checkUpdate() }

        // The same masking toggle as the key field, here for the login password.
        binding.showPassword.setOnCheckedChangeListener { _, show ->
            binding.password.inputType = if (show)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.password.typeface = android.graphics.Typeface.DEFAULT
            binding.password.setSelection(binding.password.text?.length ?: 0)
        }

        binding.login.setOnClickListener { submit(register = false) }
        binding.register.setOnClickListener { submit(register = true) }
        binding.github.setOnClickListener { loginWithGithub() }
        // Asks for confirmation before Account.signOut; afterwards renderAccount turns the account
        // page back into the sign-in form.
        binding.logout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("退出登录？")
                .setMessage("本机缓存会清空。账号里的待办还在，下次登录会再同步下来。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出") { _, _ ->
                    Account.signOut(this)
                    toast(this, "已退出")
                    renderAccount()
                }
                .show()
        }

        binding.saveProfile.setOnClickListener { saveProfile() }
        binding.changePassword.setOnClickListener { changePassword() }

        // Runs after applyPage so it can refine the account page by login state.
        renderAccount()
    }

    /**
     * This default is replaced in onCreate from the intent extra before renderAccount reads it.
     */
    private var page = PAGE_ACCOUNT

    /**
     * Shows one page container by value; the model page reuses the account container, hiding every
     * child except the AI section and the status line, then showing the AI section only when
     * logged in and the status line only when logged out.
     */
    private fun applyPage(value: String) {
        binding.pageServer.isVisible = value == PAGE_SERVER
        binding.pageAccount.isVisible = value == PAGE_ACCOUNT || value == PAGE_MODEL
        if (value == PAGE_MODEL) {
            for (index in 0 until binding.pageAccount.childCount) {
                val child = binding.pageAccount.getChildAt(index)
                child.isVisible = child.id == R.id.aiSection || child.id == R.id.accountStatus
            }
            binding.aiSection.isVisible = settings.isLoggedIn
            binding.accountStatus.isVisible = !settings.isLoggedIn
            if (!settings.isLoggedIn) binding.accountStatus.text = "请先登录"
        } else {
            // The AI section lives inside the account container, so it is hidden on every page
            // except the model page.
            binding.aiSection.visibility = View.GONE
        }
        binding.pageAbout.isVisible = value == PAGE_ABOUT
        // Repeats the model branch's status rule and also shows the status line on the account
        // page.
        binding.accountStatus.isVisible = value == PAGE_ACCOUNT || (value == PAGE_MODEL && !settings.isLoggedIn)
        // These rules hide the sign-in and profile controls outside the account page;
        // renderAccount then decides which of them show on it.
        binding.displayName.isVisible = value == PAGE_ACCOUNT
        binding.username.isVisible = value == PAGE_ACCOUNT
        binding.password.isVisible = value == PAGE_ACCOUNT
        binding.showPassword.isVisible = value == PAGE_ACCOUNT
        binding.login.isVisible = value == PAGE_ACCOUNT
        binding.register.isVisible = value == PAGE_ACCOUNT
        binding.github.isVisible = value == PAGE_ACCOUNT
        binding.saveProfile.isVisible = value == PAGE_ACCOUNT
        binding.oldPassword.isVisible = value == PAGE_ACCOUNT
        binding.newPassword.isVisible = value == PAGE_ACCOUNT
        binding.changePassword.isVisible = value == PAGE_ACCOUNT
        binding.logout.isVisible = value == PAGE_ACCOUNT
        // When titleView finds no TextView, the title update is skipped without error.
        titleView()?.text = when (value) {
            PAGE_SERVER -> "服务"
            PAGE_ABOUT -> "关于"
            PAGE_MODEL -> "模型"
            else -> "账号"
        }
    }

    /**
     * Finds the title by position: the root must be a LinearLayout whose first child is a
     * LinearLayout bar with the title as its second child; any other shape gives null.
     */
    private fun titleView(): TextView? {
        val root = binding.root as? android.widget.LinearLayout
        val bar = root?.getChildAt(0) as? android.widget.LinearLayout
        return bar?.getChildAt(1) as? TextView
    }

    /**
     * On the model page it re-runs applyPage so the AI section follows login state; on the server
     * and about pages it does nothing.
     */
    private fun renderAccount() {
        if (page == PAGE_MODEL) {
            applyPage(page)
            return
        }
        if (page != PAGE_ACCOUNT) return
        val loggedIn = settings.isLoggedIn
        binding.accountStatus.text =
            if (loggedIn) "已登录 ${settings.displayName}" else "未登录"

        // A signed-in user already has a name, so hide the usual sign-in form
        // and show the name field (to edit it) plus the actions that make
        // sense once you are in.
        binding.labelDisplayName.isVisible = true
        binding.displayName.isVisible = true
        binding.labelUsername.isVisible = !loggedIn
        binding.username.isVisible = !loggedIn
        binding.labelPassword.isVisible = !loggedIn
        binding.password.isVisible = !loggedIn
        binding.showPassword.isVisible = !loggedIn
        binding.login.isVisible = !loggedIn
        binding.register.isVisible = !loggedIn
        // The GitHub button shows in both states; its label switches between linking and signing
        // in, matching the bind flag in loginWithGithub.
        binding.github.isVisible = true
        binding.github.text = if (loggedIn) "绑定 GitHub" else "使用 GitHub 登录"
        binding.saveProfile.isVisible = loggedIn
        binding.labelChangePassword.isVisible = loggedIn
        binding.oldPassword.isVisible = loggedIn
        binding.newPassword.isVisible = loggedIn
        binding.changePassword.isVisible = loggedIn
        binding.logout.isVisible = loggedIn
    }

    /**
     * A non-blank typed server URL is saved before the credentials are checked, so even a form
     * rejected for empty fields changes the saved server.
     */
    private fun submit(register: Boolean) {
        val typedServer = binding.serverUrl.text?.toString().orEmpty().trim()
        if (typedServer.isNotBlank()) settings.serverUrl = typedServer
        val user = binding.username.text?.toString().orEmpty().trim()
        val pass = binding.password.text?.toString().orEmpty()
        if (user.isBlank() || pass.isBlank()) {
            toast(this, "请填写用户名和密码")
            return
        }
        // Captured before the call so Account.adopt receives both the previous user id and the
        // returned profile id.
        val previousUserId = settings.userId
        // The display name is sent only on registration; login ignores it.
        val name = binding.displayName.text?.toString().orEmpty()
        setBusy(true)
        binding.status.isVisible = true
        binding.status.text = if (register) "正在注册…" else "正在登录…"

        Io.run {
            try {
                val client = ApiClient(SettingsStore(applicationContext))
                val profile = if (register) client.register(user, pass, name)
                              else client.login(user, pass)
                Account.adopt(applicationContext, previousUserId, profile.id)
                // Pull the account's data right away.
                var syncNote: String? = null
                // A failed pull only changes the toast; the sign-in is kept and the screen still
                // closes.
                try { Sync.pull(applicationContext) } catch (e: Exception) { syncNote = e.message ?: "同步失败" }
                Io.ui {
                    setBusy(false)
                    renderAccount()
                    toast(this, if (syncNote == null) "已登录" else "已登录，同步稍后再试")
                    finish()
                }
            } catch (e: Exception) {
                // On failure the screen stays open, shows the error in the status line and
                // re-enables the sign-in buttons.
                Io.ui {
                    setBusy(false)
                    binding.status.isVisible = true
                    binding.status.text = e.message ?: "登录失败"
                    renderAccount()
                }
            }
        }
    }

    private fun saveAi() {
        // Fields are read here on the UI thread and sent as typed. The toast follows what the
        // server reports: when nothing is configured after the save, the key is reported as cleared.
        val baseUrl = binding.aiBaseUrl.text?.toString().orEmpty()
        val model = binding.aiModel.text?.toString().orEmpty()
        val apiKey = binding.aiApiKey.text?.toString().orEmpty()
        Io.run {
            try {
                val client = ApiClient(SettingsStore(applicationContext))
                val profile = client.saveAi(baseUrl, model, apiKey)
                Io.ui {
                    // Refills the fields from the server's copy, so the screen shows what was
                    // stored rather than what was typed.
                    fillAi(profile.ai)
                    toast(this, if (profile.ai.configured) "识别配置已同步到账号" else "已清除这个账号的密钥")
                }
            } catch (e: Exception) {
                Io.ui { toast(this, e.message ?: "保存失败") }
            }
        }
    }

    private fun fillAi(ai: com.bradavex.app.net.AiConfig) {
        binding.aiBaseUrl.setText(ai.baseUrl)
        binding.aiModel.setText(ai.model)
        binding.aiApiKey.setText(ai.apiKey)
        showPresetNote()
    }

    /** Fill in a provider's recommended endpoint and model. Does NOT save —
     *  the key still has to come from the user. */
    private fun applyPreset(deepseek: Boolean) {
        // Only fills the fields; nothing is stored until saveAi runs.
        binding.aiBaseUrl.setText(
            if (deepseek) SettingsStore.DEEPSEEK_AI_URL else SettingsStore.DEFAULT_AI_URL)
        binding.aiModel.setText(if (deepseek) SettingsStore.DEEPSEEK_AI_MODEL else SettingsStore.DEFAULT_AI_MODEL)
        binding.aiApiKey.setText("")
        // showPresetNote sets the hint again from the URL just filled, reaching the same result.
        binding.aiApiKey.hint = if (deepseek) "sk-..." else "xai-..."
        showPresetNote()
        toast(this, if (deepseek) "已切换到 DeepSeek，请填写它的密钥"
                    else "已切换到 Grok，请填写它的密钥")
    }

    /** Shows the DeepSeek note when the base URL points at DeepSeek and
     *  matches the key hint to the provider. */
    private fun showPresetNote() {
        val url = binding.aiBaseUrl.text?.toString().orEmpty()
        // Case-insensitive substring match: a base URL containing the provider name in any letter
        // case shows the note, and any other URL, an empty one included, gets the other hint.
        val deepseek = url.contains("deepseek", ignoreCase = true)
        binding.aiPresetNote.isVisible = deepseek
        binding.aiApiKey.hint = if (deepseek) "sk-..." else "xai-..."
    }

    private fun saveProfile() {
        // Trimmed and required to be non-blank; on success the name the server returns replaces
        // the field.
        val name = binding.displayName.text?.toString().orEmpty().trim()
        if (name.isBlank()) {
            toast(this, "显示名不能为空")
            return
        }
        Io.run {
            try {
                val client = ApiClient(SettingsStore(applicationContext))
                val profile = client.updateProfile(name)
                Io.ui {
                    binding.displayName.setText(profile.displayName)
                    renderAccount()
                    toast(this, "显示名已保存")
                }
            } catch (e: Exception) {
                Io.ui { toast(this, e.message ?: "保存失败") }
            }
        }
    }

    private fun changePassword() {
        val old = binding.oldPassword.text?.toString().orEmpty()
        val new = binding.newPassword.text?.toString().orEmpty()
        // The old password must be non-blank and the new one at least 6 characters, so a
        // 5-character new password is refused before any request; the new password is not trimmed,
        // so spaces count toward the length.
        if (old.isBlank() || new.length < 6) {
            toast(this, "请填写当前密码，新密码至少 6 位")
            return
        }
        Io.run {
            try {
                val client = ApiClient(SettingsStore(applicationContext))
                client.changePassword(old, new)
                Io.ui {
                    // Fields are cleared only on success; on failure they keep the typed text for
                    // a retry.
                    binding.oldPassword.setText("")
                    binding.newPassword.setText("")
                    toast(this, "密码已修改")
                }
            } catch (e: Exception) {
                Io.ui { toast(this, e.message ?: "修改失败") }
            }
        }
    }

    private fun probeServer() {
        // Probes the typed, untrimmed URL without saving it, unlike submit.
        val typedUrl = binding.serverUrl.text?.toString().orEmpty()
        binding.serverHealth.text = "正在检查…"
        binding.serverHealth.setTextColor(ContextCompat.getColor(this, R.color.muted))
        binding.probeServer.isEnabled = false
        Io.run {
            val client = ApiClient(SettingsStore(applicationContext))
            val report = client.probe(typedUrl)
            Io.ui {
                // A screen that is already closing ignores the report.
                if (isFinishing) return@ui
                showHealth(report)
                binding.probeServer.isEnabled = true
            }
        }
    }

    /**
     * The colour follows report.ok: moss when the server answers well, danger otherwise.
     */
    private fun showHealth(report: HealthReport) {
        binding.serverHealth.text = report.headline
        binding.serverHealth.setTextColor(
            ContextCompat.getColor(this, if (report.ok) R.color.moss else R.color.danger),
        )
    }

    private fun checkUpdate() {
        // The button stays disabled until the check returns, in both the success and the error
        // branch.
        binding.checkUpdate.isEnabled = false
        binding.updateStatus.text = "正在检查…"
        Io.run {
            try {
                val release = AppUpdate.check(applicationContext)
                Io.ui {
                    binding.checkUpdate.isEnabled = true
                    // offer is called only when isNewer is true; its callback writes progress text
                    // into updateStatus.
                    if (!AppUpdate.isNewer(release)) {
                        binding.updateStatus.text = "已是最新版本"
                    } else {
                        binding.updateStatus.text = "发现 ${release.version}"
                        AppUpdate.offer(this, release) { binding.updateStatus.text = it }
                    }
                }
            } catch (e: Exception) {
                Io.ui {
                    binding.checkUpdate.isEnabled = true
                    binding.updateStatus.text = e.message ?: "检查失败"
                }
            }
        }
    }

    private fun loginWithGithub() {
        // Pre-increment: the first tap captures 1, a second tap moves the field to 2, and the
        // first loop then sees a mismatch and returns on its next pass.
        val ticket = ++githubTicket
        val previousUserId = settings.userId
        // True means someone is already signed in, so this run links GitHub to that account
        // instead of signing in.
        val bind = settings.isLoggedIn
        setBusy(true)
        binding.status.isVisible = true
        binding.status.text = "正在打开 GitHub…"
        Io.run {
            try {
                val client = ApiClient(SettingsStore(applicationContext))
                val start = client.githubStart(bind)
                Io.ui {
                    // Skips opening the browser when the screen is gone or a newer attempt has
                    // started.
                    if (isDestroyed || ticket != githubTicket) return@ui
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(start.authUrl)),
                    )
                    binding.status.text = "请在浏览器完成 GitHub 授权"
                }
                var completed: AccountProfile? = null
                // Poll every 2 s, at most 90 times; a newer attempt cancels this one.
                for (attempt in 1..90) {
                    // A superseded attempt returns without touching the UI, leaving the status
                    // line and busy state to the newer attempt.
                    if (ticket != githubTicket) return@run
                    Thread.sleep(2_000)
                    val body = client.githubPoll(start.pollId)
                    // A missing pending key reads as false, so any body that is not marked pending
                    // goes to completeSession.
                    if (!body.optBoolean("pending")) {
                        completed = client.completeSession(body)
                        break
                    }
                }
                // After 90 pending answers, about 180 s of sleeping, completed is still null and
                // the timeout exception goes to the catch block.
                val profile = completed ?: throw ApiException("GitHub 登录超时")
                // Linking keeps the current account, so only a sign-in adopts the new user and
                // pulls its data.
                if (!bind) Account.adopt(applicationContext, previousUserId, profile.id)
                var syncNote: String? = null
                if (!bind) {
                    try { Sync.pull(applicationContext) } catch (e: Exception) {
                        syncNote = e.message ?: "同步失败"
                    }
                }
                Io.ui {
                    if (isDestroyed) return@ui
                    setBusy(false)
                    renderAccount()
                    toast(
                        this,
                        when {
                            bind -> "已绑定 GitHub"
                            syncNote == null -> "已登录"
                            else -> "已登录，同步稍后再试"
                        },
                    )
                    // After linking, the screen stays open with the refreshed account view; a
                    // sign-in closes it.
                    if (!bind) finish()
                }
            } catch (e: Exception) {
                Io.ui {
                    if (isDestroyed) return@ui
                    setBusy(false)
                    binding.status.isVisible = true
                    binding.status.text = e.message ?: "GitHub 登录失败"
                    renderAccount()
                }
            }
        }
    }

    /**
     * Only the three sign-in buttons are toggled; the profile, password and logout buttons stay
     * enabled.
     */
    private fun setBusy(busy: Boolean) {
        binding.login.isEnabled = !busy
        binding.register.isEnabled = !busy
        binding.github.isEnabled = !busy
    }

    /**
     * The page constants are public so callers can pass one of them to open.
     */
    companion object {
        const val PAGE_ACCOUNT = "account"
        const val PAGE_SERVER = "server"
        const val PAGE_MODEL = "model"
        const val PAGE_ABOUT = "about"
        private const val EXTRA_PAGE = "page"

        /**
         * Builds the intent whose extra onCreate reads to choose the page.
         */
        fun open(context: android.content.Context, page: String): Intent =
            Intent(context, SettingsActivity::class.java).putExtra(EXTRA_PAGE, page)
    }
}

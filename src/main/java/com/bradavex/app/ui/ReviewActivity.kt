package com.bradavex.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bradavex.app.R
import com.bradavex.app.ai.Parser
import com.bradavex.app.data.OfflineDrafts
import com.bradavex.app.data.ParsedItem
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoDraft
import com.bradavex.app.data.TodoStore
import com.bradavex.app.databinding.ActivityReviewBinding
import com.bradavex.app.databinding.ItemReviewBinding
import com.bradavex.app.net.ApiException
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.util.Io
import com.bradavex.app.util.Thumbs
import com.bradavex.app.util.TimeFmt
import com.bradavex.app.util.toast

class ReviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityReviewBinding
    private val store by lazy { TodoStore.get(this) }

    // 进来时的原始输入（文字 / 图片）。
    private var sourceText: String? = null
    /**
     * Comes from EXTRA_IMAGES and is empty when that extra is missing; read() copies it into every
     * draft.
     */
    private var imagePaths: ArrayList<String> = arrayListOf()
    // true 时已登录就自动开始识别
    private var auto: Boolean = true

    // 已经把这次的后台结果用过，避免重复渲染卡片。
    private var applied = false

    // 被系统权限弹窗挂起的草稿：弹窗返回就原样保存，拒绝也不影响
    private var pendingSave: List<TodoDraft>? = null

    /**
     * Holds one CardBinder per view in binding.cards, in the same order. addCard, the remove
     * handler, showItems and showDrafts change both together, because renumber and save walk this
     * list instead of the views.
     */
    private val cards = mutableListOf<CardBinder>()

    /**
     * This is registered in a property initializer, so it exists before the activity starts, as
     * the Activity Result API needs. The callback persists the held drafts whether the permission
     * was granted or denied, then clears pendingSave so a later callback cannot save the same
     * drafts again.
     */
    private val notifyPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        pendingSave?.let { persist(it) }
        pendingSave = null
    }

    /** 进来时算一次，用来和 ParseJob 对上同一次识别 */
    private lateinit var jobKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sourceText = intent.getStringExtra(EXTRA_TEXT)
        imagePaths = intent.getStringArrayListExtra(EXTRA_IMAGES) ?: arrayListOf()
        auto = intent.getBooleanExtra(EXTRA_AUTO, true)
        // For images ["a.jpg","b.jpg"], no text and auto true, the key is "a.jpg|b.jpg#0#true".
        // The same share gives the same key, so a recreated activity can recognize the ParseJob
        // state that belongs to it.
        jobKey = imagePaths.joinToString("|") + "#" + (sourceText?.hashCode() ?: 0) + "#" + auto

        if (!auto) {
            binding.title.text = "新建待办"
        }
        showSource()

        binding.cancel.setOnClickListener { finish() }
        binding.reparse.setOnClickListener { startParse(force = true) }
        binding.save.setOnClickListener { save() }
        binding.addItem.setOnClickListener { addCard(blankItem()) }
        binding.openSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Tapping the source text switches between a 6-line limit and no limit.
        binding.sourceText.setOnClickListener {
            binding.sourceText.maxLines =
                if (binding.sourceText.maxLines == 6) Int.MAX_VALUE else 6
        }

        // Recognition starts only when it was asked for and the user is logged in. Otherwise one
        // fallback card is added, and the not-logged-in error appears only when auto was
        // requested.
        if (auto && SettingsStore(this).isLoggedIn) {
            startParse(false)
        } else {
            binding.openSettings.isVisible = !SettingsStore(this).isLoggedIn
            if (!SettingsStore(this).isLoggedIn && auto) {
                binding.error.visibility = View.VISIBLE
                binding.error.text = "还没登录。可以先手动填写，或去登录识办账号。"
            }
            addCard(fallbackItem())
        }
    }

    /**
     * A result that finished while this activity was stopped had no listener to receive it, so it
     * is replayed here if its key matches this share.
     */
    override fun onStart() {
        super.onStart()
        // 订阅后台任务回调；若后台已经出结果就立即渲染。
        ParseJob.listener = { text, error ->
            if (!isDestroyed && !isFinishing) applyResult(text, error)
        }
        // The first branch handles a stored result and the second handles an error with no result.
        // The applied flag keeps the same outcome from being rendered twice.
        if (!ParseJob.running && (ParseJob.key == jobKey) && ParseJob.result != null && !applied) {
            applyResult(ParseJob.result, ParseJob.error)
        } else if (!ParseJob.running && (ParseJob.key == jobKey) && ParseJob.error != null && !applied) {
            applyResult(null, ParseJob.error)
        }
    }

    /**
     * The login state is read again, since the user may return from SettingsActivity.
     */
    override fun onResume() {
        super.onResume()
        val logged = SettingsStore(this).isLoggedIn
        binding.openSettings.isVisible = !logged
        // 还没拿到结果、也没在识别，就开始识别。
        if (auto && logged && !applied && cards.isEmpty() && !ParseJob.running) {
            startParse(force = false)
        }
    }

    override fun onStop() {
        // 离开前台就解除回调；回到前台 onStart 会重新注册。
        ParseJob.listener = null
        super.onStop()
    }

    /**
     * Thumbnails are 84dp squares with an 8dp end margin; at density 2.0 that is 168px and 16px.
     */
    private fun showSource() {
        if (imagePaths.isNotEmpty()) {
            binding.imageScroll.isVisible = true
            val density = resources.displayMetrics.density
            val size = (84 * density).toInt()
            val margin = (8 * density).toInt()
            for (path in imagePaths) {
                val v = ImageView(this)
                v.layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = margin }
                v.scaleType = ImageView.ScaleType.CENTER_CROP
                v.background = ContextCompat.getDrawable(this, R.drawable.bg_thumb)
                // The path is stored in the tag so the async callback can check that this view
                // still shows the same image.
                v.tag = path
                binding.imageRow.addView(v)
                Thumbs.load(path, 240) { bmp ->
                    // 页面已销毁或 tag 已变就不填了
                    if (!isDestroyed && v.tag == path && bmp != null) v.setImageBitmap(bmp)
                }
            }
        }
        val text = sourceText
        if (!text.isNullOrBlank()) {
            binding.sourceText.isVisible = true
            binding.sourceText.text = text
        }
        // The whole source card stays hidden when there are neither images nor non-blank text.
        binding.sourceCard.isVisible = imagePaths.isNotEmpty() || !text.isNullOrBlank()
    }

    /**
     * The reparse button passes force = true, and the automatic starts pass false.
     */
    private fun startParse(force: Boolean) {
        val s = SettingsStore(this)
        if (!s.isLoggedIn) {
            binding.openSettings.visibility = View.VISIBLE
            binding.error.visibility = View.VISIBLE
            binding.error.text = "还没登录。可以先手动填写，或去登录识办账号。"
            if (cards.isEmpty()) addCard(fallbackItem())
            return
        }
        // 允许这次识别的结果再渲染一次。
        applied = false
        binding.loading.visibility = View.VISIBLE
        binding.loadingText.text = "正在交给识办服务识别…"
        binding.error.visibility = View.GONE
        binding.status.visibility = View.GONE

        // The application context is passed because the job may outlive this activity.
        ParseJob.start(applicationContext, jobKey, sourceText, imagePaths, force)
    }

    /**
     * The first call after startParse wins, and later calls return at once. An error keeps the
     * existing cards, or adds a fallback card when there are none.
     */
    private fun applyResult(text: String?, error: String?) {
        if (applied) return
        applied = true
        binding.loading.visibility = View.GONE
        if (error != null && error.isNotBlank()) {
            binding.error.visibility = View.VISIBLE
            binding.error.text = error
            binding.status.visibility = View.VISIBLE
            binding.status.text = "识别失败。可以改完手动保存，或重试。"
            if (cards.isEmpty()) addCard(fallbackItem())
            return
        }
        // A null text is parsed as "". Any exception from Parser shows up to 280 characters of the
        // raw text, so the user can see what came back.
        try {
            showItems(Parser.parse(text ?: ""))
        } catch (_: Exception) {
            binding.error.visibility = View.VISIBLE
            binding.error.text = "没能解析模型返回的 JSON。\n${(text ?: "").take(280)}"
            binding.status.visibility = View.VISIBLE
            binding.status.text = "可以把原文改成一条待办再保存。"
            if (cards.isEmpty()) addCard(fallbackItem())
        }
    }

    /**
     * Replaces every card, so cards edited before a reparse are lost.
     */
    private fun showItems(items: List<ParsedItem>) {
        binding.cards.removeAllViews()
        cards.clear()
        binding.error.visibility = View.GONE
        binding.status.visibility = View.VISIBLE
        if (items.isEmpty()) {
            binding.status.text = "没有识别出待办。可以手动补一条，或换种分享再试。"
            addCard(fallbackItem())
            return
        }
        binding.status.text = "识别出 ${items.size} 条。请核对时间、地点和必要性，模型可能看错。"
        items.forEach { addCard(it) }
    }

    private fun addCard(item: ParsedItem) {
        // Inflating with attachToRoot false and then calling addView keeps the root view available
        // for the remove handler.
        val b = ItemReviewBinding.inflate(layoutInflater, binding.cards, false)
        val card = CardBinder(b, item)
        cards.add(card)
        binding.cards.addView(b.root)
        // The listener captures this exact CardBinder, so removal drops the right entry even after
        // other cards were removed.
        b.remove.setOnClickListener {
            binding.cards.removeView(b.root)
            cards.remove(card)
            renumber()
        }
        renumber()
    }

    /**
     * Labels are 1-based in list order. After the middle one of three cards is removed, the others
     * read 事项 1 and 事项 2.
     */
    private fun renumber() {
        cards.forEachIndexed { i, c -> c.binding.index.text = "事项 ${i + 1}" }
    }

    private fun save() {
        // Cards with blank content return null from read() and are skipped.
        val drafts = cards.mapNotNull { it.read() }
        if (drafts.isEmpty()) {
            toast(this, "先写上要做的事")
            return
        }
        // 有定时的要能到点响：Android 13+ 要运行时通知权限，没有就先申请
        val hasTime = drafts.any { (it.timeMillis ?: 0L) > System.currentTimeMillis() }
        // Below API 33 (TIRAMISU), notifications need no runtime permission.
        val notifyOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (hasTime && !notifyOk) {
            pendingSave = drafts
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        persist(drafts)
    }

    /** 真正保存 + 同步 + 设提醒。拒绝通知权限也照样保存 */
    private fun persist(drafts: List<TodoDraft>) {
        // Disabling the button stops a second save from starting. It is enabled again only on a
        // failure the user must retry.
        binding.save.isEnabled = false
        val logged = SettingsStore(this).isLoggedIn
        // The application context is captured for use on the worker thread.
        val app = applicationContext
        Io.run {
            // Not logged in: every draft goes to local storage and nothing is sent.
            if (!logged) {
                drafts.forEach { d -> Sync.keepLocal(app, d) }
                Io.ui {
                    if (isDestroyed) return@ui
                    toast(this, "已先记在本机，登录后会同步")
                    leaveToList(signedOut = false)
                }
                return@run
            }
            var localCount = 0
            var savedCount = 0
            var expired = false
            var i = 0
            // i advances once the account holds the draft, so drafts.drop(i) is exactly the unsaved
            // drafts, starting with the one that failed.
            while (i < drafts.size) {
                try {
                    val todo = Sync.create(app, drafts[i])
                    savedCount++
                    i++
                    Reminders.sync(app, todo)
                } catch (e: Exception) {
                    // With three drafts, if the second create fails with an error Sync.canKeep
                    // rejects, savedCount is 1 and rest holds drafts two and three.
                    if (!Sync.canKeep(e)) {
                        val rest = drafts.drop(i)
                        Io.ui {
                            if (isDestroyed) return@ui
                            // 已经成功的几条别让用户再手动保存一次
                            if (savedCount > 0) showDrafts(rest)
                            binding.save.isEnabled = true
                            val msg = if (savedCount > 0) "已保存 $savedCount 条，其余没存上"
                                else e.message ?: "保存失败"
                            toast(this, msg)
                        }
                        return@run
                    }
                    // 能留本机的错误：剩下的都先记在本机
                    expired = e is ApiException && e.httpCode == 401
                    drafts.drop(i).forEach { d -> Sync.keepLocal(app, d) }
                    // With four drafts and a keepable failure at i = 1, localCount is 3 and
                    // savedCount is 1, so the message is "已保存，其中 3 条先记在本机".
                    localCount = drafts.size - i
                    break
                }
            }
            Io.ui {
                if (isDestroyed) return@ui
                // Branch order matters: an expired login wins over the counts.
                val msg = when {
                    expired -> "登录已失效，已先记在本机"
                    localCount > 0 && savedCount == 0 -> "网络不稳，已先记在本机"
                    localCount > 0 -> "已保存，其中 $localCount 条先记在本机"
                    else -> "已保存 $savedCount 条"
                }
                toast(this, msg)
                leaveToList(signedOut = expired)
            }
        }
    }

    /** 保存出错时把还没存上的草稿放回卡片，文字交给用户改完重试 */
    private fun showDrafts(drafts: List<TodoDraft>) {
        binding.cards.removeAllViews()
        cards.clear()
        // Only the card fields are copied back, because read() attaches this activity's own
        // sourceText and imagePaths again.
        drafts.forEach { d ->
            addCard(ParsedItem(content = d.content, timeMillis = d.timeMillis, timeText = d.timeText,
                location = d.location, importance = d.importance, necessity = d.necessity, note = d.note))
        }
    }

    /** 保存走掉后不回编辑页，直接回清单。 */
    private fun leaveToList(signedOut: Boolean) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front. It clears the
        // activities above it and delivers the intent to that instance rather than creating a new
        // one.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ))
        // SettingsActivity is opened on top of the list, so after an expired login the user lands
        // on the login screen.
        if (signedOut) startActivity(Intent(this, SettingsActivity::class.java))
        finish()
    }

    /**
     * Returns a blank item when nothing was shared. Otherwise it uses the first draft from
     * OfflineDrafts.fromShare, or fromLine when that list is empty, and puts a placeholder into
     * blank content when there are images.
     */
    private fun fallbackItem(): ParsedItem {
        if (sourceText.isNullOrBlank() && imagePaths.isEmpty()) return blankItem()
        val d = OfflineDrafts.fromShare(sourceText, imagePaths).firstOrNull()
            ?: OfflineDrafts.fromLine(sourceText.orEmpty(), imagePaths)
        return ParsedItem(
            content = d.content.ifBlank { if (imagePaths.isNotEmpty()) "查看图片里的事项" else "" },
            timeMillis = d.timeMillis, timeText = d.timeText, location = d.location,
            importance = d.importance, necessity = d.necessity, note = d.note
        )
    }

    /**
     * The arguments are positional. "medium" and "should" match the defaults that CardBinder's
     * button mapping falls back to.
     */
    private fun blankItem() = ParsedItem("", null, null, null, "medium", "should", null)

    /**
     * The chosen time lives in timeMillis because no view stores it. The original time text rides
     * in timeOriginal's tag.
     */
    private inner class CardBinder(val binding: ItemReviewBinding, item: ParsedItem) {
        var timeMillis: Long? = item.timeMillis

        init {
            binding.content.setText(item.content)
            binding.location.setText(item.location.orEmpty())
            binding.note.setText(item.note.orEmpty())
            // Keeping the raw time text in the tag lets read() return it unchanged, even after the
            // user picks a new time.
            binding.timeOriginal.tag = item.timeText
            // Any value other than the two named ones selects the medium or should button.
            binding.importance.check(when (item.importance) {
                "high" -> R.id.impHigh; "low" -> R.id.impLow; else -> R.id.impMedium })
            binding.necessity.check(when (item.necessity) {
                "must" -> R.id.necMust; "optional" -> R.id.necOptional; else -> R.id.necShould })
            refreshTime()

            binding.timeButton.setOnClickListener {
                TimeFmt.pick(this@ReviewActivity, timeMillis) {
                    timeMillis = it; refreshTime()
                }
            }
            binding.timeClear.setOnClickListener { timeMillis = null; refreshTime() }
            TimeFmt.fillShortcuts(binding.timeQuick) { timeMillis = it; refreshTime() }
        }

        // Returns null for blank content, which makes save() skip the card. Location and note
        // become null when blank.
        fun read(): TodoDraft? {
            val content = binding.content.text?.toString()?.trim().orEmpty()
            if (content.isEmpty()) return null
            val importance = when (binding.importance.checkedButtonId) {
                R.id.impHigh -> "high"; R.id.impLow -> "low"; else -> "medium" }
            val necessity = when (binding.necessity.checkedButtonId) {
                R.id.necMust -> "must"; R.id.necOptional -> "optional"; else -> "should" }
            return TodoDraft(
                content = content,
                timeMillis = timeMillis,
                timeText = binding.timeOriginal.tag as? String,
                location = binding.location.text?.toString()?.trim()?.takeIf { it.isNotBlank() },
                importance = importance,
                necessity = necessity,
                note = binding.note.text?.toString()?.trim()?.takeIf { it.isNotBlank() },
                sourceText = sourceText,
                imagePaths = imagePaths.toList()
            )
        }

        // The original-text line is hidden when the raw text is null or blank, and the button
        // shows 选择时间 when no time is set.
        private fun refreshTime() {
            val label = timeMillis?.let { TimeFmt.format(it) } ?: "选择时间"
            binding.timeButton.text = label
            val raw = binding.timeOriginal.tag as? String
            binding.timeOriginal.isVisible = !raw.isNullOrBlank()
            binding.timeOriginal.text = "原文：$raw"
        }
    }

    companion object {
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_IMAGES = "images"
        private const val EXTRA_AUTO = "auto"

        /**
         * The images are copied into an ArrayList, because putStringArrayListExtra takes that
         * type.
         */
        fun intent(context: Context, text: String?, images: List<String>, auto: Boolean): Intent =
            Intent(context, ReviewActivity::class.java).apply {
                putExtra(EXTRA_TEXT, text)
                putStringArrayListExtra(EXTRA_IMAGES, ArrayList(images))
                putExtra(EXTRA_AUTO, auto)
            }

        /** 手动新建：不自动识别。 */
        fun manual(context: Context) = intent(context, null, emptyList(), auto = false)
    }
}

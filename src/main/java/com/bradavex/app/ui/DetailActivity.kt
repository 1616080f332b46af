/*
 * Shows one stored to-do, chosen by the id in the launching intent, as an editable form and writes
 * the edits back through Sync on a background thread started with Io.run. The first resume binds
 * the stored row into the views and into a few fields (time, completion, images, source text,
 * creation time). Later resumes only refresh the images and the reparse button, and the saved
 * instance state carries time and completion across a rebuild. Back, save and complete all reach
 * persist, which copies the form and those fields over the stored row. Reparse sends the kept
 * source text or images to ApiClient and Parser, then fills the form or saves the results as new
 * to-dos.
 */
package com.bradavex.app.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bradavex.app.R
import com.bradavex.app.ai.Parser
import com.bradavex.app.data.ParsedItem
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.Todo
import com.bradavex.app.data.TodoDraft
import com.bradavex.app.data.TodoStore
import com.bradavex.app.databinding.ActivityDetailBinding
import com.bradavex.app.net.ApiClient
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.util.Io
import com.bradavex.app.util.Thumbs
import com.bradavex.app.util.TimeFmt
import com.bradavex.app.util.toast
import java.io.File

/**
 * 单条待办详情：编辑并保存同步、完成/恢复、删除、重新识别。
 */
class DetailActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener or lifecycle callback reads it.
     */
    private lateinit var binding: ActivityDetailBinding
    /**
     * Resolved on first use, which is after the activity has a context.
     */
    private val store by lazy { TodoStore.get(this) }

    /**
     * The default -1 goes to store.get like any other id; if no row comes back, the first onResume
     * closes the page.
     */
    private var todoId = -1L
    /** 编辑期间的时间，空表示"无时间"。 */
    private var timeMillis: Long? = null
    /**
     * The time as worded in the source, shown as "原文". Only bind, restore and applyParsed set it,
     * so picking or clearing a time leaves the original wording on screen.
     */
    private var timeText: String? = null
    /** 原始输入不可编辑，保存时原样带回。 */
    private var imagePaths: List<String> = emptyList()
    /**
     * Besides being saved back, it decides whether reparse is offered and is copied into every
     * draft made by saveParsed.
     */
    private var sourceText: String? = null
    private var createdAt: Long = 0
    /** 完成时刻不是能手填的字段，只由"完成/恢复"按钮改。 */
    private var loaded = false
    /**
     * Null means open. Only the complete button sets it (to now, or back to null); bind and
     * restore copy it in.
     */
    private var completedAt: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        todoId = intent.getLongExtra(EXTRA_ID, -1L)

        // Routes system back through the same path as the toolbar back, so unsaved edits are saved
        // or confirmed rather than dropped.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = saveOrLeave()
        })

        binding.back.setOnClickListener { saveOrLeave() }

        binding.timeButton.setOnClickListener {
            // The picker is seeded with the current value. The callback changes only the held
            // value; nothing is stored until persist runs.
            TimeFmt.pick(this, timeMillis) { millis ->
                timeMillis = millis
                refreshTime()
            }
        }
        // 让一条设了时间的待办变回无时间。
        binding.timeClear.setOnClickListener {
            timeMillis = null
            refreshTime()
        }
        // Quick time chips behave like the picker: they set the held value and redraw.
        TimeFmt.fillShortcuts(binding.timeQuick) { millis ->
            timeMillis = millis
            refreshTime()
        }

        binding.save.setOnClickListener { persist(finishAfter = true) }
        binding.complete.setOnClickListener {
            val content = binding.content.text?.toString()?.trim().orEmpty()
            // 和保存同一条规则：空内容不能完成。
            if (content.isEmpty()) return@setOnClickListener toast("内容不能为空")

            // Toggle: when completedAt is null it becomes now, the label turns to "恢复未完成" and the
            // toast says "已完成"; a second press clears it. Persist keeps the page open in both
            // cases.
            val willComplete = completedAt == null
            completedAt = if (willComplete) System.currentTimeMillis() else null
            refreshCompleteLabel()
            persist(finishAfter = false, success = if (willComplete) "已完成" else "已恢复为待办")
        }
        binding.delete.setOnClickListener { confirmDelete() }
        binding.reparse.setOnClickListener { reparse() }
        binding.sourceText.setOnClickListener {
            // Switches between 8 lines and unlimited; bind resets it to 8.
            binding.sourceText.maxLines = if (binding.sourceText.maxLines == 8) Int.MAX_VALUE else 8
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, but only the first (unbound) resume copies it into the form.
        val todo = store.get(todoId)
        // Binding happens only on the first resume, or at restore after a rebuild. Later resumes
        // must not overwrite unsaved edits in the form with the stored copy. If the row is missing
        // on that first resume, the page closes instead.
        if (!loaded) {
            if (todo == null) return finish()
            bind(todo)
            loaded = true
            return
        }
        // 图片路径可能在离开期间被补回。只在确实变了时才重绘。
        if (todo != null) {
            // Only files that exist on disk are compared. For example, a stored path whose file
            // has reappeared turns before [] and after [a] into a redraw; an empty after leaves
            // the shown images alone.
            val before = imagePaths.filter { File(it).exists() }
            val after = todo.imagePaths.filter { File(it).exists() }
            if (after.isNotEmpty() && after != before) {
                imagePaths = todo.imagePaths
                showImages(imagePaths)
            }
            // File existence may have changed while away, so the reparse button is re-evaluated.
            binding.reparse.visibility = if (canReparse()) View.VISIBLE else View.GONE
        }
    }

    /** 重建（如旋转）时输入框和选项自己保存；时间与完成状态不在控件里，另存一份。 */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An unbound page writes nothing, so a rebuilt instance binds from the store on its own
        // first resume.
        if (!loaded) return
        outState.putBoolean(STATE_LOADED, true)
        // Stored as Serializable so that a null time survives the round trip.
        outState.putSerializable(STATE_TIME, timeMillis)
        outState.putString(STATE_TIME_TEXT, timeText)
        outState.putSerializable(STATE_COMPLETED, completedAt)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Binds the stored row before the views restore themselves, so unsaved edits win.
        val todo = store.get(todoId)
        // Binds only when the previous instance had bound; otherwise onResume binds later.
        if (todo != null && savedInstanceState.getBoolean(STATE_LOADED)) {
            bind(todo)
            loaded = true
        }
        super.onRestoreInstanceState(savedInstanceState)
        if (!loaded) return
        // Runs after super, so these saved values replace the ones bind just copied from the
        // store.
        timeMillis = savedInstanceState.getSerializable(STATE_TIME) as Long?
        timeText = savedInstanceState.getString(STATE_TIME_TEXT)
        completedAt = savedInstanceState.getSerializable(STATE_COMPLETED) as Long?
        refreshTime()
        refreshCompleteLabel()
    }

    /**
     * Copies the row into both the held fields and the views; applyParsed and persist later read
     * from the same places.
     */
    private fun bind(todo: Todo) {
        timeMillis = todo.timeMillis
        timeText = todo.timeText
        imagePaths = todo.imagePaths
        sourceText = todo.sourceText
        createdAt = todo.createdAt
        completedAt = todo.completedAt

        binding.content.setText(todo.content)
        binding.location.setText(todo.location ?: "")
        binding.note.setText(todo.note ?: "")
        // Any value other than high or low checks medium; necessity likewise falls back to should.
        binding.importance.check(
            when (todo.importance) {
                "high" -> R.id.impHigh
                "low" -> R.id.impLow
                else -> R.id.impMedium
            }
        )
        binding.necessity.check(
            when (todo.necessity) {
                "must" -> R.id.necMust
                "optional" -> R.id.necOptional
                else -> R.id.necShould
            }
        )
        refreshTime()
        refreshCompleteLabel()
        // The creation time is read from the row, not from the held createdAt.
        binding.created.text = "创建于 ${TimeFmt.format(todo.createdAt)}"

        val hasSource = !todo.sourceText.isNullOrBlank()
        binding.sourceLabel.visibility = if (hasSource) View.VISIBLE else View.GONE
        binding.sourceText.visibility = if (hasSource) View.VISIBLE else View.GONE
        binding.sourceText.text = todo.sourceText
        binding.sourceText.maxLines = 8

        // "重新识别"的前提是本机仍持有输入本身——文字原文，或图片文件。
        binding.reparse.visibility = if (canReparse()) View.VISIBLE else View.GONE

        showImages(todo.imagePaths)
    }

    /**
     * True when the source text is non-blank or at least one image file still exists.
     */
    private fun canReparse(): Boolean =
        !sourceText.isNullOrBlank() || imagePaths.any { File(it).exists() }

    /**
     * 把本机已有的输入重新识别一次，把结果填进编辑表单。
     *
     * 结果进表单而不是直接落库，用户先看一眼再按保存。
     */
    private fun reparse() {
        // The login check happens on the UI thread before the button is locked.
        val settings = SettingsStore(this)
        if (!settings.isLoggedIn) {
            toast("请先登录后再识别")
            startActivity(Intent(this, SettingsActivity::class.java))
            return
        }
        // 识别进行中时不重复发起。
        if (!binding.reparse.isEnabled) return
        binding.reparse.isEnabled = false
        // Snapshots taken so the background call uses the inputs as they were at the click.
        val text = sourceText
        val images = imagePaths

        Io.run {
            try {
                val api = ApiClient(SettingsStore(applicationContext))
                // Network call and parsing both run off the UI thread; any exception lands in the
                // catch below.
                val json = api.parse(text, images)
                val parsed = Parser.parse(json)
                Io.ui {
                    if (isDestroyed) return@ui  // 识别期间页面已关掉就别再碰控件
                    binding.reparse.isEnabled = true
                    // Zero results only toast, one fills the form, and several open a chooser.
                    when {
                        parsed.isEmpty() -> toast("没有识别出待办")
                        parsed.size == 1 -> {
                            applyParsed(parsed.first())
                            toast("已填入识别结果，确认后保存")
                        }
                        else -> AlertDialog.Builder(this)
                            .setTitle("识别出 ${parsed.size} 条")
                            .setItems(parsed.map { it.content }.toTypedArray()) { _, c ->
                                applyParsed(parsed[c])
                                toast("已填入，确认后保存")
                            }
                            .setNegativeButton("取消", null)
                            // 另存为独立待办。
                            .setPositiveButton("全部另存") { _, _ -> saveParsed(parsed) }
                            .show()
                    }
                }
            } catch (e: Exception) {
                Io.ui {
                    if (isDestroyed) return@ui
                    binding.reparse.isEnabled = true
                    toast(e.message ?: "识别失败")
                }
            }
        }
    }

    /**
     * 只动内容、地点、备注、时间与分类槽位；原文、图片、创建时间不被识别结果覆盖。
     */
    private fun applyParsed(p: ParsedItem) {
        binding.content.setText(p.content)
        binding.location.setText(p.location ?: "")
        // 空备注不擦掉已有内容。
        if (!p.note.isNullOrBlank()) binding.note.setText(p.note)
        if (p.timeMillis != null) {
            timeMillis = p.timeMillis
            timeText = p.timeText
            refreshTime()
        }
        binding.importance.check(
            when (p.importance) {
                "high" -> R.id.impHigh
                "low" -> R.id.impLow
                else -> R.id.impMedium
            }
        )
        binding.necessity.check(
            when (p.necessity) {
                "must" -> R.id.necMust
                "optional" -> R.id.necOptional
                else -> R.id.necShould
            }
        )
    }

    /**
     * 把识别出的多条另存为新待办，当前这条不动。
     */
    private fun saveParsed(items: List<ParsedItem>) {
        // 跳过与当前内容相同的那条，免得多出一条重复待办。
        val skip = binding.content.text?.toString()?.trim().orEmpty()
        // Example: with current content "买牛奶" and results "买牛奶" and "交电费", only "交电费" is saved.
        val todos = items.filter { it.content.isNotBlank() && it.content != skip }
        if (todos.isEmpty()) {
            // 没有新东西，回退到填字段。
            applyParsed(items.first())
            toast("已填入，确认后保存")
            return
        }
        // 锁着按钮，避免保存过程中再点出第二批。
        binding.reparse.isEnabled = false
        val ctx = applicationContext
        Io.run {
            // 推失败时留在本机，同样计入另存条数。
            var saved = 0
            for (p in todos) {
                // Every new draft shares this to-do's source text and image paths.
                val draft = TodoDraft(
                    p.content, p.timeMillis, p.timeText, p.location,
                    p.importance, p.necessity, p.note,
                    sourceText = sourceText, imagePaths = imagePaths
                )
                var created: Todo? = null
                try {
                    // Login is checked per item, so a logout mid-loop sends the remaining items to
                    // local storage.
                    if (SettingsStore(ctx).isLoggedIn) {
                        created = Sync.create(ctx, draft)
                        // Reminders are scheduled only for items the account created.
                        Reminders.sync(ctx, created)
                    } else {
                        Sync.keepLocal(ctx, draft)
                    }
                    saved++
                } catch (e: Exception) {
                    // On failure the draft is written locally instead, unless the account already
                    // holds it, so one bad item does not abort the rest of the loop.
                    if (created == null) Sync.keepLocal(ctx, draft)
                    saved++
                }
            }
            Io.ui {
                if (isDestroyed) return@ui
                binding.reparse.isEnabled = true
                toast("已另存 $saved 条")
            }
        }
    }

    /** 缩略图一排，点击放大。 */
    private fun showImages(paths: List<String>) {
        binding.imageRow.removeAllViews()
        binding.imageScroll.visibility = if (paths.isNotEmpty()) View.VISIBLE else View.GONE
        // Converts dp to pixels; at density 2.0 a tile is 336 px with a 16 px gap.
        val d = resources.displayMetrics.density
        val size = (168 * d).toInt()
        val gap = (8 * d).toInt()
        for (p in paths) {
            val iv = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = gap }
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = ContextCompat.getDrawable(this@DetailActivity, R.drawable.bg_thumb)
                contentDescription = "查看图片"
                tag = p   // 缩略图加载回来时靠它确认格子仍对应这张图
                setOnClickListener { showPreview(p) }
            }
            binding.imageRow.addView(iv)
            // Thumbnails are decoded with a cap of 480; a result is dropped if the page is gone or
            // the tile's tag no longer matches.
            Thumbs.load(p, 480) { bmp -> if (!isDestroyed && iv.tag == p && bmp != null) iv.setImageBitmap(bmp) }
        }
    }

    /** 全屏预览，按 1600 的上限解码。 */
    private fun showPreview(path: String) {
        // A separate fullscreen dialog; tapping the image closes it.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val iv = ImageView(this).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "关闭预览"
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(iv)
        dialog.show()
        // The bitmap is set only while the dialog is still showing.
        Thumbs.decode(path, 1600) { bmp -> if (dialog.isShowing && bmp != null) iv.setImageBitmap(bmp) }
    }

    private fun refreshTime() {
        binding.timeButton.text = timeMillis?.let(TimeFmt::format) ?: "选择时间"
        binding.timeOriginal.visibility = if (timeText.isNullOrBlank()) View.GONE else View.VISIBLE
        // The text is set even when the row is hidden, so showing it later needs no extra update.
        binding.timeOriginal.text = "原文：$timeText"
    }

    private fun refreshCompleteLabel() {
        binding.complete.text = if (completedAt == null) "完成" else "恢复未完成"
    }

    private fun saveOrLeave() {
        // 还没绑定时离开不是"放弃改动"，直接走。
        if (!loaded) return leave()
        // 内容清空后不可保存；有改动时先问一句再丢弃。
        val content = binding.content.text?.toString()?.trim().orEmpty()
        if (content.isEmpty()) {
            // Nothing changed and the content is empty, so leaving loses nothing.
            if (!dirty()) return leave()
            AlertDialog.Builder(this)
                .setTitle("放弃修改？")
                .setMessage("内容是空的，这次修改不会保存。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃") { _, _ -> leave() }
                .show()
            return
        }
        if (!dirty()) return leave()
        // Saves, then leaves once the sync finishes or fails.
        persist(finishAfter = true)
    }

    /** 本页是任务根时，先打开首页再结束。 */
    private fun leave() {
        // Without this, leaving a root page would end the task instead of returning to the list.
        if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun dirty(): Boolean {
        // Returns false when the row is gone. Time text, source and images are not compared.
        val todo = store.get(todoId) ?: return false
        val content = binding.content.text?.toString()?.trim().orEmpty()
        // Blank becomes null so that an empty field matches a stored null.
        val location = binding.location.text?.toString()?.trim()?.ifBlank { null }
        val note = binding.note.text?.toString()?.trim()?.ifBlank { null }
        return content != todo.content ||
            timeMillis != todo.timeMillis ||
            location != todo.location ||
            note != todo.note ||
            importance() != todo.importance ||
            necessity() != todo.necessity ||
            completedAt != todo.completedAt
    }

    /**
     * Maps the checked button back to the stored value; anything unmatched reads as medium, so an
     * unrecognised stored value counts as a change in dirty.
     */
    private fun importance() = when (binding.importance.checkedButtonId) {
        R.id.impHigh -> "high"; R.id.impLow -> "low"; else -> "medium"
    }

    private fun necessity() = when (binding.necessity.checkedButtonId) {
        R.id.necMust -> "must"; R.id.necOptional -> "optional"; else -> "should"
    }

    private fun persist(finishAfter: Boolean, success: String? = "已保存") {
        // 空内容不落盘。
        val content = binding.content.text?.toString()?.trim().orEmpty()
        if (content.isEmpty()) return toast("内容不能为空")
        // Returns quietly when the row no longer exists.
        val todo = store.get(todoId) ?: return
        val location = binding.location.text?.toString()?.trim()?.ifBlank { null }
        val importance = importance()
        val necessity = necessity()
        val note = binding.note.text?.toString()?.trim()?.ifBlank { null }

        // Starts from the stored row so that any field the form does not edit is kept.
        val updated = todo.copy(
            content = content,
            timeMillis = timeMillis,
            timeText = timeText,
            location = location,
            importance = importance,
            necessity = necessity,
            note = note,
            sourceText = sourceText,
            imagePaths = imagePaths,
            createdAt = createdAt,
            completedAt = completedAt
        )
        // Both buttons stay locked until the background work reports back, so no second save can
        // start meanwhile.
        binding.save.isEnabled = false
        binding.complete.isEnabled = false

        // 同步在后台线程进行。
        Io.run {
            try {
                // The row returned by Sync is what the reminders are scheduled from.
                val saved = Sync.update(applicationContext, updated)
                // 时间变了就重排提醒。
                Reminders.sync(applicationContext, saved, updated.timeMillis != todo.timeMillis)

                Io.ui {
                    if (isDestroyed) return@ui
                    binding.save.isEnabled = true
                    binding.complete.isEnabled = true
                    if (success != null) toast(success)
                    if (finishAfter) leave() else refreshCompleteLabel()
                }
            } catch (e: Exception) {
                Io.ui {
                    if (isDestroyed) return@ui
                    binding.save.isEnabled = true
                    binding.complete.isEnabled = true
                    // On failure the toast reports the change as kept on the device, and the page
                    // still leaves if that was asked for.
                    toast("${e.message ?: "同步失败"}，修改已留在本机")
                    if (finishAfter) leave()
                }
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("删除这条待办？")
            .setMessage("删除后不能恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                // 删除时撤掉它的提醒。
                val todo = store.get(todoId)
                // Reminders are dropped before the delete runs; a failed delete puts them back.
                Reminders.forget(this, todoId)
                // 库里还有这条就走同步删除，否则只删本地。
                Io.run {
                    try {
                        if (todo != null) Sync.delete(applicationContext, todo) else store.delete(todoId)
                        Io.ui {
                            toast("已删除")
                            // Finishes directly, without opening the main page.
                            finish()
                        }
                    } catch (e: Exception) {
                        // Reschedules reminders from the row read before the delete.
                        todo?.let { Reminders.sync(applicationContext, it) }
                        Io.ui { toast(e.message ?: "删除失败") }
                    }
                }
            }
            .show()
    }

    /**
     * The extra key for the to-do id, plus keys for the state saved across a rebuild.
     */
    companion object {
        const val EXTRA_ID = "id"
        private const val STATE_LOADED = "loaded"
        private const val STATE_TIME = "timeMillis"
        private const val STATE_TIME_TEXT = "timeText"
        private const val STATE_COMPLETED = "completedAt"
    }
}

package com.bradavex.app.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.bradavex.app.R
import com.bradavex.app.ai.Parser
import com.bradavex.app.data.Backup
import com.bradavex.app.data.Changelog
import com.bradavex.app.data.Levels
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.Todo
import com.bradavex.app.data.TodoStore
import com.bradavex.app.data.asDraft
import com.bradavex.app.databinding.ActivityMainBinding
import com.bradavex.app.net.ApiClient
import com.bradavex.app.net.ApiException
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.util.Images
import com.bradavex.app.util.Io
import com.bradavex.app.util.TimeFmt
import com.bradavex.app.util.toast

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val store by lazy { TodoStore.get(this) }
    /**
     * Snapshot that render() and every count read from. reload() fills it from the store. toggle()
     * and remove() also edit it directly, so the screen changes before the store or server has
     * caught up.
     */
    private var all: List<Todo> = emptyList()
    private var filter = Filter.OPEN
    /**
     * Set while a pull is running, so a second refresh does not start another pull. It is only
     * cleared in the Io.ui callbacks of refreshFromServer.
     */
    private var syncing = false
    /**
     * True only when the last failed sync was an ApiException with HTTP code 401. render() then
     * shows the re-login banner instead of the retry banner.
     */
    private var authExpired = false
    private var syncError: String? = null
    /**
     * Time of the last fully successful sync, after images were fetched. Only automatic refreshes
     * compare against it, so failed syncs do not start the throttle.
     */
    private var lastSyncAt = 0L
    /**
     * At most one clipboard suggestion is shown. While it is set, maybeOfferClipboard returns at
     * once, and render() shows the banner.
     */
    private var clipOffer: ClipOffer? = null
    /**
     * Blocks a second quick save while the first capture is still running, for example when Done
     * and the save button fire together.
     */
    private var savingQuick = false
    /** 已划掉、正在删除的条目；列表里先藏住它们。 */
    private val pendingDeletes = LinkedHashMap<Long, DeleteJob>()
    private var reminderKey: String? = null

    /**
     * Tracks one swipe delete. Images are purged only when the server delete succeeded, the
     * snackbar has gone, and neither undo nor the failure path set undone. The failure path sets
     * undone so a later Undo tap does not create a second copy.
     */
    class DeleteJob(val todo: Todo) {
        var deleted = false
        var dismissed = false
        var undone = false
    }

    /**
     * Row callbacks go back into this activity. timeOf is remindAt, so rows show an active snooze
     * time rather than the original reminder.
     */
    private val adapter = TodoAdapter(
        onOpen = { todo -> startActivity(Intent(this, DetailActivity::class.java).putExtra("id", todo.id)) },
        onToggle = { todo, done -> toggle(todo, done) },
        onDelete = { todo -> remove(todo) },
        onLater = { todo -> askLater(todo) },
        timeOf = ::remindAt,
    )
    /**
     * Private UI preferences. They hold the last handled clipboard signature (KEY_CLIP) and the
     * swipe-seen flag (KEY_SWIPE).
     */
    private val prefs by lazy { getSharedPreferences("bradavex_ui", MODE_PRIVATE) }
    /**
     * Rect and paints are allocated once and reused on every onChildDraw call during a swipe.
     * Their colors and text size are set in onCreate.
     */
    private val swipeRect = RectF()
    private val swipeFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val swipeLabel = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The grant result itself is ignored. render() reads the current notification state again, so
     * the banner updates either way.
     */
    private val notifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> if (!isDestroyed) render() }
    /**
     * Limits the in-app permission request to one per activity instance. After that,
     * openNotificationSettings goes to the system settings page instead.
     */
    private var askedNotify = false

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val app = applicationContext
        Io.run {
            try {
                val local = Images.importUri(app, uri)
                val saved = Sync.capture(app, null, listOf(local))
                Io.ui { toast(saved.message); reload(); if (saved.needLogin) openSettings() }
            } catch (e: Exception) { Io.ui { toast(e.message ?: "读取图片失败") } }
        }
    }

    /** 从备份文件导入待办，用系统文件选择器选文件。 */
    private val pickBackup = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val app = applicationContext
        Io.run {
            try {
                // openInputStream can return null. error() then throws into the catch below, which
                // toasts the exception message.
                val text = app.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                    ?: error("无法读取文件")
                val added = Backup.importJson(app, text)
                Io.ui {
                    if (isDestroyed) return@ui
                    // Login state is read again on the UI side. A forced refresh follows only when
                    // logged in; it bypasses the SYNC_GAP_MS throttle.
                    val loggedIn = SettingsStore(this).isLoggedIn
                    toast("已导入 $added 条${if (loggedIn) "，正在同步" else "，登录后会同步"}")
                    reload()
                    if (loggedIn) refreshFromServer(true)
                }
            } catch (e: Exception) {
                Io.ui { toast(e.message ?: "导入失败") }
            }
        }
    }

    /** 左滑删除；滑过一段距离后在露出的底色上写「删除」。 */
    private val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val todo = adapter.itemAt(viewHolder.bindingAdapterPosition) ?: return
            // Posting moves the list change out of the touch helper's callback. remove() runs on
            // the next pass of the main loop instead.
            viewHolder.itemView.post { remove(todo) }
        }

        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (adapter.itemAt(viewHolder.bindingAdapterPosition) == null) 0
            else super.getSwipeDirs(recyclerView, viewHolder)

        // The row counts as swiped once it has moved 38% of its width. On a 1000 px row that is
        // 380 px.
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.38f

        override fun onChildDraw(
            canvas: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean,
        ) {
            // Drawn only during an active swipe to the left. dX is negative there, and its size is
            // how much background is exposed.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0f) {
                val item = viewHolder.itemView
                val density = item.resources.displayMetrics.density
                // The rect covers the exposed strip from the row's right edge inward. With right =
                // 1080 and dX = -300, it spans x from 780 to 1080.
                swipeRect.set(item.right + dX, item.top.toFloat(), item.right.toFloat(), item.bottom.toFloat())
                // Corner radius is 16 dp on both axes, scaled by density.
                canvas.drawRoundRect(swipeRect, density * 16f, 16f * density, swipeFill)
                val text = "删除"
                // The label is right-aligned so that it ends 18 dp inside the row's right edge.
                val x = item.right - 18f * density - swipeLabel.measureText(text)
                // Baseline that centers the text vertically. ascent is negative, so with ascent
                // -12 and descent 3, the baseline sits 4.5 px below the row's middle.
                val y = item.top + item.height / 2f - (swipeLabel.descent() + swipeLabel.ascent()) / 2f
                // The label appears only after more than 56 dp is exposed. At density 3 that is
                // 168 px, so very short swipes show just the colored fill.
                if (dX < -56f * density) {
                    canvas.drawText(text, x, y, swipeLabel)
                }
            }
            // The super call still runs for every state. It is what moves the row itself; the code
            // above only paints behind it.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        swipeFill.color = ContextCompat.getColor(this, R.color.ink)
        swipeLabel.color = ContextCompat.getColor(this, R.color.card)
        // Text size is 13 times the screen density, so it follows dp and ignores the user's font
        // scale.
        swipeLabel.textSize = 13f * resources.displayMetrics.density
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.list.setHasFixedSize(true)
        ItemTouchHelper(swipeCallback).attachToRecyclerView(binding.list)
        binding.refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.seal))
        binding.refresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.card))
        // Pull-to-refresh counts as a manual refresh: it ignores the throttle and shows errors.
        binding.refresh.setOnRefreshListener { refreshFromServer(true) }

        binding.filterOpen.setOnClickListener { select(Filter.OPEN) }
        binding.filterToday.setOnClickListener { select(Filter.TODAY) }
        binding.filterMust.setOnClickListener { select(Filter.MUST) }
        binding.filterOverdue.setOnClickListener { select(Filter.OVERDUE) }
        binding.filterDone.setOnClickListener { select(Filter.DONE) }

        binding.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // The clear button is toggled here for immediate feedback. render() sets it again
                // from the trimmed query.
                binding.searchClear.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
                render()
            }
        })
        binding.search.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(v); true
            } else false
        }
        // Clearing the text fires afterTextChanged above, which re-renders with an empty query.
        binding.searchClear.setOnClickListener { binding.search.setText("") }

        // A tap opens the modules screen. A long press instead reveals morePanel, and every panel
        // entry hides the panel before acting.
        binding.more.setOnClickListener { startActivity(Intent(this, ModulesActivity::class.java)) }
        binding.more.setOnLongClickListener { binding.morePanel.visibility = View.VISIBLE; true }
        binding.menuAlbum.setOnClickListener { binding.morePanel.visibility = View.GONE; openAlbum() }
        binding.menuCreate.setOnClickListener { binding.morePanel.visibility = View.GONE; openCreate() }
        binding.menuSettings.setOnClickListener { binding.morePanel.visibility = View.GONE; openSettings() }
        binding.menuClearDone.setOnClickListener { binding.morePanel.visibility = View.GONE; clearCompleted() }
        binding.menuExport.setOnClickListener {
            binding.morePanel.visibility = View.GONE
            // Checks the store itself rather than `all`, so items hidden while a delete is pending
            // still count as exportable.
            if (store.all().isEmpty()) toast("没有可导出的待办") else Backup.share(this)
        }
        binding.menuImport.setOnClickListener {
            binding.morePanel.visibility = View.GONE
            AlertDialog.Builder(this)
                .setTitle("导入待办？")
                .setMessage("会按备份再记一份，不会覆盖现在的。登录后会同步到账号。")
                .setNegativeButton("取消", null)
                .setPositiveButton("选择文件") { _, _ -> pickBackup.launch("*/*") }
                .show()
        }

        /* 底栏（快速记录区）高度变化时把列表底部留白同步调整，免得最后一条被遮住。 */
        binding.composer.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val pad = v.height + (8 * resources.displayMetrics.density).toInt()
            // Padding is set only when it changes, so this layout listener does not keep
            // triggering new layouts.
            if (binding.list.paddingBottom != pad) {
                binding.list.setPadding(binding.list.paddingLeft, binding.list.paddingTop, binding.list.paddingRight, pad)
            }
        }

        binding.emptySettings.setOnClickListener { openSettings() }
        binding.quickSave.setOnClickListener { quickSave() }
        binding.quickAdd.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { quickSave(); true } else false
        }
        binding.quickAdd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { refreshQuickHint(s?.toString().orEmpty()) }
        })
        binding.clipBannerSave.setOnClickListener {
            // dismissClip runs first. It records the signature and hides the banner before the
            // capture starts, so the same clip is not offered again even if the capture fails.
            val offer = clipOffer ?: return@setOnClickListener
            dismissClip(offer)
            rememberClipboard(offer)
        }
        // Ignoring also stores the signature, so this clipboard content is not offered again.
        binding.clipBannerIgnore.setOnClickListener { clipOffer?.let(::dismissClip) }

        // Any touch-down on these views closes the panel. The listener returns false, so the touch
        // still reaches the view.
        listOf(binding.list, binding.search, binding.emptyIntro).forEach { v ->
            v.setOnTouchListener { _, e -> if (e.actionMasked == MotionEvent.ACTION_DOWN && binding.morePanel.visibility == View.VISIBLE) binding.morePanel.visibility = View.GONE; false }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the panel first, and only finishes the activity when the panel is
                // already hidden.
                if (binding.morePanel.visibility == View.VISIBLE) binding.morePanel.visibility = View.GONE else finish()
            }
        })
        binding.serverHealth.setOnClickListener { openSettings() }
        // Sets the starting filter and chip selection before any data has loaded. reload() in
        // onResume fills the list.
        select(Filter.OPEN)
        // Handles launcher shortcuts on a fresh start; onNewIntent covers launches into the
        // running activity.
        handleShortcut(intent)
        Changelog.promptIfNeeded(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see the new intent rather than the one the activity
        // was created with.
        setIntent(intent)
        handleShortcut(intent)
    }

    override fun onResume() {
        super.onResume()
        reload()
        // The clipboard check waits 400 ms after resume instead of running inside onResume.
        binding.root.postDelayed({ maybeOfferClipboard() }, 400)
        // Automatic refresh, skipped when the last successful sync was less than SYNC_GAP_MS ago.
        refreshFromServer(manual = false)
        probeQuietly()
        Io.run { Reminders.catchUp(applicationContext) }
    }

    /** 悄悄探一次服务器。通了就不打扰，不通才显示提示条。 */
    private fun probeQuietly() {
        // The URL is read on the UI side. The background block builds its own SettingsStore from
        // the application context for ApiClient.
        val url = SettingsStore(this).serverUrl
        Io.run {
            val settings = SettingsStore(applicationContext)
            val health = ApiClient(settings).probe(url)
            Io.ui {
                // If the screen is closing by the time the probe returns, the banner is left
                // alone.
                if (isFinishing) return@ui
                // A healthy server hides the banner and clears its text. Otherwise the probe's
                // headline is shown, and tapping it opens settings.
                binding.serverHealth.visibility = if (health.ok) View.GONE else View.VISIBLE
                binding.serverHealth.text = if (health.ok) "" else health.headline
            }
        }
    }

    private fun handleShortcut(intent: Intent) {
        // The action is reset to ACTION_MAIN once handled, so handling the same intent again does
        // not reopen the create screen.
        if (intent.action == ACTION_ADD) {
            intent.action = Intent.ACTION_MAIN
            openCreate()
        }
        if (intent.getStringExtra(EXTRA_FILTER) == FILTER_OVERDUE) {
            // Removing the extra makes the overdue jump one-shot, in the same way.
            intent.removeExtra(EXTRA_FILTER)
            select(Filter.OVERDUE)
        }
    }

    private fun openSettings() = startActivity(SettingsActivity.open(this, "account"))

    private fun refreshFromServer(manual: Boolean) {
        // Without login the spinner is stopped. Only a manual request explains why with a toast.
        if (!SettingsStore(this).isLoggedIn) {
            binding.refresh.isRefreshing = false
            if (manual) toast("请先登录")
            return
        }
        // Throttle for automatic refreshes. If the last success was 10 000 ms ago, it returns;
        // after 15 000 ms, it proceeds.
        if (!manual && System.currentTimeMillis() - lastSyncAt < SYNC_GAP_MS) return
        // A pull is already running. A manual request only keeps the spinner visible and attaches
        // to that pull.
        if (syncing) { if (manual) binding.refresh.isRefreshing = true; return }
        syncing = true
        // A manual retry clears the old error first, so render() drops the error banner while the
        // pull runs.
        if (manual) {
            syncError = null
            binding.refresh.isRefreshing = true
            render()
        }
        val app = applicationContext
        Io.run {
            try {
                /*
                 * 分两段：先只拉待办，马上显示出来；再去补图片，
                 * 图片的快慢不拖住列表。
                 */
                Sync.pull(app)
                // The list is re-read from the store after the pull, so reminders are matched to
                // the merged local data.
                val todos = TodoStore.get(app).all()
                syncReminders(todos)
                Io.ui { if (isDestroyed) return@ui; binding.refresh.isRefreshing = false; reload() }
                // cacheImages reports whether anything was fetched. Only then does the list need a
                // reload; otherwise render() just clears the syncing prefix.
                val fetched = Sync.cacheImages(app)
                Io.ui {
                    if (isDestroyed) return@ui
                    syncing = false
                    lastSyncAt = System.currentTimeMillis()
                    syncError = null
                    authExpired = false
                    binding.refresh.isRefreshing = false
                    if (fetched) reload() else render()
                }
            } catch (e: Exception) {
                Io.ui {
                    if (!isDestroyed) {
                        syncing = false
                        binding.refresh.isRefreshing = false
                        // Only a 401 ApiException marks the login as expired. Any other failure
                        // gets the retry banner with the exception message.
                        authExpired = e is ApiException && e.httpCode == 401
                        syncError = e.message ?: "同步失败"
                        render()
                    }
                }
            }
        }
    }

    /** 只在待办变化时重排提醒。 */
    private fun syncReminders(todos: List<Todo>) {
        val key = todos.joinToString("|") { "${it.id}:${it.timeMillis}:${it.completedAt}" }
        if (key == reminderKey) return
        reminderKey = key
        todos.forEach { Reminders.sync(applicationContext, it) }
    }

    private fun maybeOfferClipboard() {
        // No check while the activity is closing or while a suggestion is already on screen.
        if (isFinishing || clipOffer != null) return

        /* 先只读取剪贴板类型和时间戳，签名没变就不碰剪贴板内容。 */
        val description = try {
            val manager = getSystemService(ClipboardManager::class.java) ?: return
            if (!manager.hasPrimaryClip()) return
            manager.primaryClipDescription ?: return
        } catch (_: Exception) { return }
        if (description.mimeTypeCount == 0) return
        val timestamp = description.timestamp
        // The timestamp is used when it is set. Otherwise the fallback is built from the type
        // count and first MIME type, e.g. "c:0:1:text/plain". A match with the stored signature
        // means this clip was already handled.
        val signature = if (timestamp > 0) "c:${description.timestamp}" else
            "c:0:${description.mimeTypeCount}:${description.getMimeType(0)}"
        if (prefs.getString(KEY_CLIP, "") == signature) return

        val mimeTypes = (0 until description.mimeTypeCount).map(description::getMimeType)
        val hasImage = mimeTypes.any { it.startsWith("image/") }
        val hasText = mimeTypes.any { it.startsWith("text/") }
        // Clips with neither an image/ nor a text/ type are ignored, and their signature is not
        // stored.
        if (!hasImage && !hasText) return

        // readClipboard returns null for unreadable clips and for text that fails worthClipboard.
        val offer = readClipboard(signature)
        if (offer == null) {
            // 确认完整内容后仍不该提示时，也只记录签名，避免以后循环读取。
            prefs.edit().putString(KEY_CLIP, signature).apply()
            return
        }

        /*
         * 剪贴板里的文字和已有待办的原文或内容完全一样时，不再提示。
         */
        val already = offer.text.isNotBlank() && all.any { todo ->
            todo.sourceText == offer.text || todo.content == offer.text
        }
        if (already) {
            prefs.edit().putString(KEY_CLIP, offer.signature).apply()
            return
        }
        // Setting the offer and rendering shows the banner. Saving or ignoring clears it through
        // dismissClip.
        clipOffer = offer
        render()
    }

    private fun dismissClip(offer: ClipOffer) {
        // 处理过的剪贴板记下签名，回到前台时不再重复提示。
        prefs.edit().putString(KEY_CLIP, offer.signature).apply()
        clipOffer = null
        render()
    }

    private fun quickSave() {
        // Whitespace-only input trims to empty and is rejected below.
        val text = binding.quickAdd.text?.toString().orEmpty().trim()
        if (text.isEmpty()) {
            toast("先写一句")
            return
        }
        if (all.any { it.completedAt == null && it.content == text }) {
            toast("这条还在待办里")
            return
        }
        // Checked after validation, so an invalid input still gets its toast while a save is
        // running.
        if (savingQuick) return
        savingQuick = true
        // The button is disabled for the whole capture and re-enabled in the finally block below.
        binding.quickSave.isEnabled = false
        val app = applicationContext
        Io.run {
            try {
                val saved = Sync.capture(app, text, emptyList())
                Io.ui {
                    if (isDestroyed) return@ui
                    binding.quickAdd.setText("")
                    hideKeyboard(binding.quickAdd)
                    snackbar(saved.message).show()
                    reload()
                    if (saved.needLogin) openSettings()
                }
            } catch (e: Exception) {
                Io.ui { toast(e.message ?: "记入失败") }
            } finally {
                // Runs on success and on failure. savingQuick is reset even after destroy; the
                // button is touched only while the views still exist.
                Io.ui { savingQuick = false; if (!isDestroyed) binding.quickSave.isEnabled = true }
            }
        }
    }

    /** 一句话里带时间时，提前显示会怎么提醒。 */
    private fun refreshQuickHint(raw: String) {
        val text = raw.trim()
        // Parsing starts at two characters. Shorter or unparseable input hides the hint.
        val time = if (text.length >= 2) Parser.parseTime(text) else null
        if (time == null) {
            binding.quickHint.visibility = View.GONE
            return
        }
        val markers = buildList {
            add(TimeFmt.format(time))
            // Any of three emphasis words adds a "must" marker after the formatted time.
            if (Regex("必须|务必|一定要").containsMatchIn(text)) {
                add("必须")
            }
        }
        binding.quickHint.visibility = View.VISIBLE
        // Markers are joined with " · ", e.g. the formatted time followed by the must marker.
        binding.quickHint.text = "将提醒 ${markers.joinToString(" · ")}"
    }

    /** 读取剪贴板第一项；图片或值得记下的文字才返回。 */
    private fun readClipboard(signature: String): ClipOffer? {
        return try {
            val manager = getSystemService(ClipboardManager::class.java) ?: return null
            val clip = manager.primaryClip ?: return null
            if (clip.itemCount == 0) return null
            val item = clip.getItemAt(0)
            // Only the first item and the first MIME type are looked at.
            val mime = clip.description?.getMimeType(0).orEmpty()
            // An image with a uri becomes an image-only offer with empty text.
            if (mime.startsWith("image/") && item.uri != null) {
                ClipOffer(signature, "", item.uri)
            } else {
                /*
                 * coerceToText 会把 URI / HTML / Intent 等统一转换成文字；太短的不提示。
                 */
                val text = item.coerceToText(this)?.toString()?.trim().orEmpty()
                // Text that fails worthClipboard gives null, and maybeOfferClipboard then stores
                // the signature.
                if (!text.worthClipboard()) return null
                ClipOffer(signature, text, null)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Four or more characters pass. Two or three pass only if one character is non-ASCII (code
     * above 127). "milk" passes, "ok" fails, and two CJK characters pass.
     */
    private fun String.worthClipboard(): Boolean =
        length >= 4 || (length >= 2 && any { it.code > 127 })

    private fun rememberClipboard(offer: ClipOffer) {
        val app = applicationContext
        Io.run {
            try {
                // The image is copied in only when the offer has one. A text-only offer passes an
                // empty image list.
                val images = listOfNotNull(offer.imageUri?.let { Images.importUri(app, it) })
                // Blank text becomes null, so an image-only offer is captured without text.
                val text = offer.text.ifBlank { null }
                val saved = Sync.capture(app, text, images)
                Io.ui { toast(saved.message); reload(); if (saved.needLogin) openSettings() }
            } catch (e: Exception) {
                Io.ui { toast(e.message ?: "记入失败") }
            }
        }
    }

    private fun openCreate() = startActivity(ReviewActivity.manual(this))

    private fun clearCompleted() {
        // Taken from `all`, so items already being deleted are not included.
        val done = all.filter { it.completedAt != null }
        if (done.isEmpty()) {
            toast("没有已完成的待办")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("清理已完成？")
            .setMessage("将删除 ${done.size} 条已完成待办，账号里也会一起删掉。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清理") { _, _ ->
                Io.run {
                    var removed = 0
                    var failed = 0
                    done.forEach { todo ->
                        try {
                            Sync.delete(applicationContext, todo)
                            Reminders.forget(applicationContext, todo.id)
                            removed += 1
                        } catch (_: Exception) {
                            failed += 1
                        }
                    }
                    Io.ui {
                        if (isDestroyed) return@ui
                        reload()
                        if (failed == 0) {
                            toast("已清理 $removed 条")
                        } else {
                            // With partial failure both counts are shown, e.g. 4 removed and 1
                            // failed out of 5.
                            toast("清理了 $removed 条，$failed 条没删掉")
                        }
                    }
                }
            }
            .show()
    }

    private fun hideKeyboard(view: View) {
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun openAlbum() = pickImage.launch("image/*")

    /** 正在删除的条目不显示，也不算进统计。 */
    private fun reload() {
        // Guards against callbacks arriving after destroy or before onCreate has set up the
        // binding.
        if (isDestroyed || !this::binding.isInitialized) return
        // Filtering out pendingDeletes keeps swiped items hidden until their delete finishes or
        // fails, even when a sync reloads in between.
        all = store.all().filter { it.id !in pendingDeletes.keys }
        render()
    }

    private fun render() {
        if (!this::binding.isInitialized) return
        val query = binding.search.text?.toString()?.trim().orEmpty()
        val rows = all.filter { it.matches(filter, query) }.sorted()
        adapter.submit(rows)
        val completelyEmpty = all.isEmpty() && query.isBlank()
        binding.emptyIntro.visibility = if (rows.isEmpty() && completelyEmpty) View.VISIBLE else View.GONE
        binding.emptyFilter.visibility = if (rows.isEmpty() && !completelyEmpty) View.VISIBLE else View.GONE
        binding.list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        val open = all.filter { it.completedAt == null }
        val must = open.count { it.necessity == "must" }
        val today = open.count { remindAt(it)?.let(TimeFmt::isToday) == true }
        val overdue = open.count { TimeFmt.isOverdue(remindAt(it)) }
        val settings = SettingsStore(this)
        val loggedOut = !settings.isLoggedIn
        // The settings dot shows when logged out, or when logged in with a blank AI key.
        val needsAi = settings.isLoggedIn && settings.aiApiKey.isBlank()
        binding.settingsDot.visibility = if (loggedOut || needsAi) View.VISIBLE else View.GONE
        val syncHint = if (syncing && !loggedOut) "同步中 · " else ""
        binding.summary.text = if (loggedOut) {
            "还没登录 · 未完成 ${open.size}"
        } else {
            "$syncHint${settings.displayName} · 未完成 ${open.size} · 必须 $must · 今天 $today"
        }
        binding.filterOpen.text = "待办 ${open.size}"
        binding.filterToday.text = "今天 $today"
        binding.filterMust.text = "必须 $must"
        binding.filterOverdue.text = "已过期 $overdue"
        binding.filterOverdue.setTextColor(
            ContextCompat.getColor(
                this,
                when {
                    // The overdue chip is ink when selected, danger when anything is overdue, and
                    // muted otherwise.
                    filter == Filter.OVERDUE -> R.color.ink
                    overdue > 0 -> R.color.danger
                    else -> R.color.muted
                },
            ),
        )
        binding.filterDone.text = "已完成 ${all.count { it.completedAt != null }}"
        binding.emptyFilter.text =
            if (query.isNotBlank()) "没有找到「$query」" else "这个筛选下没有待办"
        val offer = clipOffer
        // The banner preview is the first non-blank line, trimmed and cut to 42 characters.
        val clipText = offer?.text
            ?.lineSequence()
            ?.map(String::trim)
            ?.firstOrNull(String::isNotEmpty)
            ?.take(42)
        binding.clipBanner.visibility = if (clipOffer == null) View.GONE else View.VISIBLE
        // Image-only clips get their own label. Text clips show the preview; the fallback phrase
        // appears only when there is no preview.
        binding.clipBannerText.text = if (clipOffer?.imageUri != null && clipText.isNullOrBlank()) {
            "剪贴板里有一张图"
        } else {
            "剪贴板：${clipText ?: "可以记成待办"}"
        }
        binding.emptyTitle.text = if (loggedOut) "先登录" else "还没有待办"
        binding.emptySettings.visibility = if (loggedOut) View.VISIBLE else View.GONE
        binding.emptySettings.text = "登录"

        /* 有将来的定时待办、通知却被关掉时提示。 */
        val upcoming = open.any { (it.timeMillis ?: 0) > System.currentTimeMillis() }
        val needNotify = upcoming && !NotificationManagerCompat.from(this).areNotificationsEnabled()

        /* 没有精确闹钟授权时，定时提醒可能不准。 */
        val needExact = upcoming
            && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
            && !getSystemService(android.app.AlarmManager::class.java).canScheduleExactAlarms()

        // Banner priority: a sync error comes first (re-login for 401, retry otherwise), then
        // notifications off, then missing exact-alarm access. With none of these, the banner is
        // hidden.
        when {
            syncError.isNullOrBlank() -> Unit
            authExpired -> {
                binding.notifyBanner.visibility = View.VISIBLE
                binding.notifyBanner.text = "登录已失效。点这里重新登录。"
                binding.notifyBanner.setOnClickListener { openSettings() }
            }
            else -> {
                binding.notifyBanner.visibility = View.VISIBLE
                binding.notifyBanner.text = "${syncError}。点这里重试。"
                // A retry clears the error before a forced refresh, so the banner switches to the
                // next condition at once.
                binding.notifyBanner.setOnClickListener { syncError = null; refreshFromServer(true) }
            }
        }
        if (syncError.isNullOrBlank() && needNotify) {
            binding.notifyBanner.visibility = View.VISIBLE
            binding.notifyBanner.text = "有定时待办，但通知没开。点这里去开启。"
            binding.notifyBanner.setOnClickListener { openNotificationSettings() }
        } else if (syncError.isNullOrBlank() && needExact) {
            binding.notifyBanner.visibility = View.VISIBLE
            binding.notifyBanner.text = "定时提醒可能不准。点这里允许精确闹钟。"
            binding.notifyBanner.setOnClickListener { openExactAlarmSettings() }
        } else if (syncError.isNullOrBlank()) {
            binding.notifyBanner.visibility = View.GONE
        }
        binding.swipeHint.visibility = View.GONE
        // The clear button follows the trimmed query, so a query of only spaces hides it.
        binding.searchClear.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
    }

    /** 搜索也搜时间、提醒和标签文字。 */
    private fun Todo.matches(kind: Filter, query: String): Boolean {
        if (query.isNotBlank()) {
            val labels = listOfNotNull(
                Levels.importanceLabel(importance),
                Levels.necessityLabel(necessity),
                if (completedAt == null && TimeFmt.isOverdue(remindAt(this))) "已过期" else null,
                remindAt(this)?.takeIf(TimeFmt::isToday)?.let { "今天" },
            )
            val haystack = (listOfNotNull(content, location, note, timeText, sourceText) + labels)
                .joinToString(" ")
            if (!haystack.contains(query, ignoreCase = true)) return false
        }
        val done = completedAt != null
        return when (kind) {
            Filter.DONE -> done
            Filter.OPEN -> !done
            Filter.TODAY -> !done && remindAt(this)?.let(TimeFmt::isToday) == true
            Filter.MUST -> !done && necessity == "must"
            Filter.OVERDUE -> !done && TimeFmt.isOverdue(remindAt(this))
        }
    }

    /** 暂缓时列表和今天统计都用它：有暂缓用暂缓，没有才用原提醒。 */
    fun remindAt(todo: Todo) = Reminders.activeSnooze(this, todo.id) ?: todo.timeMillis

    /**
     * false sorts before true, so the order is: must items, then overdue, then today, then high
     * importance, then the earliest timeMillis (no time last), then the newest created. Two must
     * items that are both overdue are ordered by the later keys.
     */
    private fun List<Todo>.sorted() = sortedWith(
        compareBy<Todo> { it.necessity != "must" }
            .thenBy { !TimeFmt.isOverdue(remindAt(it)) }
            .thenBy { remindAt(it)?.let(TimeFmt::isToday) != true }
            .thenBy { it.importance != "high" }
            .thenBy { it.timeMillis ?: Long.MAX_VALUE }
            .thenByDescending { it.createdAt },
    )

    private fun askLater(todo: Todo) {
        // "Tomorrow morning" comes from TimeFmt's shortcut of that label. If none is found, it is
        // now + 3 600 000 ms (one hour).
        val tomorrow = TimeFmt.shortcuts().firstOrNull { it.first == "明天上午" }?.second
            ?: (System.currentTimeMillis() + 60 * 60_000)
        val options = mutableListOf("10 分钟后再提醒", "1 小时后再提醒", "明天上午")
        // The cancel entry is added last, and only when a snooze is active.
        val active = Reminders.activeSnooze(this, todo.id) != null
        if (active) options += "取消稍后"
        AlertDialog.Builder(this)
            .setTitle(todo.content)
            .setItems(options.toTypedArray()) { _, which ->
                when {
                    // The `active` check comes first. Without an active snooze lastIndex is 2,
                    // which must fall through to the tomorrow branch.
                    active && which == options.lastIndex -> {
                        Reminders.clearSnooze(this, todo.id)
                        Reminders.sync(this, todo)
                        toast("已取消稍后提醒")
                    }
                    which == 0 -> { Reminders.snoozeIn(this, todo.id, 10); toast("10 分钟后再提醒") }
                    which == 1 -> { Reminders.snoozeIn(this, todo.id, 60); toast("1 小时后再提醒") }
                    else -> { Reminders.snooze(this, todo.id, tomorrow); toast("明天上午再提醒") }
                }
                // The reload makes rows and today counts pick up the new remindAt.
                reload()
            }
            .show()
    }

    private fun select(next: Filter) {
        // The filter is stored before the binding check, so a call made before the views exist
        // still takes effect at the first render.
        filter = next
        if (!this::binding.isInitialized) return
        binding.morePanel.visibility = View.GONE
        // Only the chip for the chosen filter is marked selected.
        mapOf(
            Filter.OPEN to binding.filterOpen,
            Filter.TODAY to binding.filterToday,
            Filter.MUST to binding.filterMust,
            Filter.OVERDUE to binding.filterOverdue,
            Filter.DONE to binding.filterDone,
        ).forEach { (value, view) -> view.isSelected = value == next }
        render()
    }

    /** 删除后弹一条「已删除 · 撤销」；删除马上同步到账号，撤销时把它重新记一遍。 */
    private fun remove(todo: Todo) {
        // Repeated swipes or taps on an item already being deleted are ignored.
        if (todo.id in pendingDeletes.keys) return
        prefs.edit().putBoolean(KEY_SWIPE, true).apply()
        // The reminder is dropped right away. The failure path below schedules it again.
        Reminders.forget(this, todo.id)
        // The item is removed from `all` directly; a reload before the delete finishes still hides
        // it through pendingDeletes.
        all = all.filterNot { it.id == todo.id }
        render()

        val job = DeleteJob(todo)
        pendingDeletes[todo.id] = job
        snackbar("已删除").setAction("撤销") {
            // 删除已失败、这条已放回列表时，撤销不再重建一份。
            if (job.undone) return@setAction
            job.undone = true
            pendingDeletes.remove(todo.id)
            restore(todo)
        }.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            // Called for every dismissal, including after the Undo tap; purgeIfSettled then sees
            // undone and keeps the images.
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                job.dismissed = true
                purgeIfSettled(job)
            }
        }).show()

        Io.run {
            try {
                Sync.delete(applicationContext, todo)
                // Whichever of delete success and snackbar dismissal comes second triggers the
                // image purge.
                Io.ui { job.deleted = true; pendingDeletes.remove(todo.id); purgeIfSettled(job) }
            } catch (e: Exception) {
                // 没删成，这条还在本机：把删除时撤掉的提醒排回去。
                Reminders.sync(applicationContext, todo)
                Io.ui {
                    pendingDeletes.remove(todo.id)
                    if (job.undone || isDestroyed) return@ui
                    job.undone = true
                    all = all + todo
                    render()
                    toast(e.message ?: "删除失败")
                }
            }
        }
    }

    /**
     * 删除已完成、提示条已消失且没有撤销时，再清掉不再用到的图片。
     */
    internal fun purgeIfSettled(job: DeleteJob) {
        // All three conditions must hold. A finished delete with the snackbar still visible waits
        // until onDismissed calls this again.
        if (!job.deleted || !job.dismissed || job.undone) return
        Io.run { store.purgeUnused(job.todo.imagePaths) }
    }

    /** 用户点了撤销：按原样重新建一条；没登录就先记在本机。 */
    private fun restore(todo: Todo) {
        Io.run {
            try {
                // Logged in, the draft is created through Sync.create; otherwise it is kept only
                // on this device.
                val saved = if (SettingsStore(applicationContext).isLoggedIn) Sync.create(applicationContext, todo.asDraft())
                    else Sync.keepLocal(applicationContext, todo.asDraft())
                // A completed item is re-created open, then updated with its original completion
                // time.
                val final = if (todo.completedAt != null) {
                    Sync.update(applicationContext, saved.copy(completedAt = todo.completedAt))
                } else saved
                Reminders.sync(applicationContext, final)
                Io.ui { reload() }
            } catch (e: Exception) {
                Io.ui { toast(e.message ?: "撤销失败") }
            }
        }
    }

    /**
     * Long duration, anchored above the composer so the snackbar does not cover the quick-add
     * field.
     */
    private fun snackbar(text: String) =
        Snackbar
            .make(binding.root, text, Snackbar.LENGTH_LONG)
            .setAnchorView(binding.composer)
            .setBackgroundTint(ContextCompat.getColor(this, R.color.ink))
            .setTextColor(ContextCompat.getColor(this, R.color.card))
            .setActionTextColor(ContextCompat.getColor(this, R.color.paper))

    private fun toggle(todo: Todo, done: Boolean) {
        // Completion time is set to now when marking done, and cleared when reopening.
        val optimistic = todo.copy(completedAt = if (done) System.currentTimeMillis() else null)
        /*
         * 乐观更新：先在界面上划掉，同步完成后再换成服务器返回的那条。
         */
        all = all.map { if (it.id == todo.id) optimistic else it }
        render()
        // Reminders follow the optimistic copy at once, then the saved copy once the update
        // returns.
        Reminders.sync(this, optimistic)
        Io.run {
            try {
                val saved = Sync.update(applicationContext, optimistic)
                Reminders.sync(applicationContext, saved)
                Io.ui {
                    if (isDestroyed) return@ui
                    // The server's copy replaces the optimistic one in `all`.
                    all = all.map { if (it.id == todo.id) saved else it }
                    if (done) snackbar("已完成")
                        .setAction("撤销") { toggle(saved, false) }
                        .show()
                }
            } catch (e: Exception) {
                // 界面保持用户刚看到的结果，同时说明已记在本机。
                Io.ui { toast((e.message ?: "同步失败") + "，已先记在本机") }
            }
        }
    }

    private fun openNotificationSettings() {
        // On API 33+ without the notification permission, the runtime prompt is tried once. Later
        // calls go to the app's notification settings page.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED && !askedNotify) {
            askedNotify = true
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        val settingsIntent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
        // The intent is started only if some activity can handle it.
        if (settingsIntent.resolveActivity(packageManager) != null) {
            startActivity(settingsIntent)
        }
    }

    /** 打开允许精确闹钟的系统设置页。 */
    private fun openExactAlarmSettings() {
        // Below API 31 there is no exact-alarm permission page, so nothing happens.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return
        val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:$packageName"))
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
    }

    /**
     * One value per filter chip. select() maps each value to its chip.
     */
    private enum class Filter { OPEN, TODAY, MUST, OVERDUE, DONE }

    /**
     * signature is what gets stored once the offer is handled. An image offer has empty text, and
     * a text offer has a null uri.
     */
    private data class ClipOffer(
        val signature: String,
        val text: String,
        val imageUri: Uri?,
    )

    companion object {
        /**
         * handleShortcut checks this action and the filter extra/value below, both on launch and
         * on new intents.
         */
        const val ACTION_ADD = "com.bradavex.app.action.ADD"
        const val EXTRA_FILTER = "filter"
        const val FILTER_OVERDUE = "overdue"
        private const val KEY_CLIP = "clip_signature"
        private const val KEY_SWIPE = "seen_swipe"
        /**
         * Minimum gap between automatic refreshes, measured from the last successful sync.
         */
        private const val SYNC_GAP_MS = 15_000L
    }
}

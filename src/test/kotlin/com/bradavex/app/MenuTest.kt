package com.bradavex.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.click
import com.bradavex.app.TestSupport.dialog
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.later
import com.bradavex.app.TestSupport.open
import com.bradavex.app.TestSupport.screen
import com.bradavex.app.TestSupport.toast
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.TodoStore
import com.bradavex.app.ui.CaptureActivity
import com.bradavex.app.ui.DataActivity
import com.bradavex.app.ui.MainActivity
import com.bradavex.app.ui.ModulesActivity
import com.bradavex.app.ui.SettingsActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The main menu (long press on 更多) and the 录入, 数据 and 服务 pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MenuTest {
    /**
     * Replaced in setUp before every test, so one test's inserts never show up in another test's
     * queries.
     */
    private lateinit var store: TodoStore

    @Before fun setUp() {
        store = TestSupport.freshStore()
        SettingsStore(app).seenVersionCode = 18
    }

    /**
     * The menu opens only on a long press of R.id.more. A plain click on 更多 starts ModulesActivity
     * instead, as modulesPageOpensEachPage checks.
     */
    private fun menu(main: MainActivity, item: String) {
        main.findViewById<android.view.View>(R.id.more).performLongClick()
        click(main, item)
    }

    /**
     * Writes the bytes to a file of that name in the cache dir, overwriting any earlier one, and
     * returns a file Uri, so a picker result points at real content.
     */
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /** Answers the file picker that [activity] opened with [uri]. */
    private fun answerPicker(activity: Activity, uri: Uri) {
        // later(0) comes first, so work already queued on the activity has a chance to launch the
        // picker before the started-activity queue is read.
        later(0)
        // Drains started activities until it reaches the first ACTION_GET_CONTENT one and drops
        // the others. When the queue runs out, the null ends generateSequence and first throws
        // NoSuchElementException.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Returns RESULT_OK with the Uri as the result data, the shape a real picker delivers.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun albumImageIsCopiedInAndCaptured() {
        val picked = file("photo.jpg", byteArrayOf(1, 2, 3, 4))
        val main = open(MainActivity::class.java).get()
        menu(main, "从相册添加")
        answerPicker(main, picked)
        until { store.all().size == 1 }
        val saved = store.all().single()
        assertEquals("查看导入的图片", saved.content)
        val copy = File(saved.imagePaths.single())
        // The saved path must lie under filesDir, so the image was copied rather than referenced
        // in the cache, and it must hold exactly the bytes 1, 2, 3, 4.
        assertTrue(copy.startsWith(app.filesDir) && copy.readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))

        val capture = open(CaptureActivity::class.java).get()
        click(capture, "从相册选图")
        answerPicker(capture, picked)
        until { store.all().size == 2 && capture.isFinishing }
    }

    @Test fun clearCompletedFromMenuAndDataPage() {
        val done = store.insert(draft("寄快递"))
        store.update(store.get(done)!!.copy(completedAt = System.currentTimeMillis()))
        store.insert(draft("买牛奶"))
        val main = open(MainActivity::class.java).get()
        menu(main, "清理已完成")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { toast() == "已清理 1 条" }
        assertEquals(listOf("买牛奶"), store.all().map { it.content })

        val again = store.insert(draft("洗车"))
        store.update(store.get(again)!!.copy(completedAt = System.currentTimeMillis()))
        val data = open(DataActivity::class.java).get()
        click(data, "清理已完成")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { store.all().map { it.content } == listOf("买牛奶") }
    }

    @Test fun exportSharesABackupThatImportReads() {
        store.insert(draft("交房租", 1_900_000_000_000L))
        val main = open(MainActivity::class.java).get()
        menu(main, "导出备份")
        // The export starts a chooser that wraps a send intent. The backup travels as that
        // intent's EXTRA_STREAM Uri and is read back through the content resolver.
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val backup = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals("交房租", JSONObject(String(backup)).getJSONArray("todos").getJSONObject(0).getString("content"))

        TestSupport.freshStore().clearAll()
        menu(main, "导入备份")
        // The menu import asks for confirmation before the picker opens. The data page's import
        // below opens the picker with no dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        answerPicker(main, file("backup.json", backup))
        until { toast() == "已导入 1 条，登录后会同步" }
        assertEquals(1_900_000_000_000L, TodoStore.get(app).all().single().timeMillis)

        val data = open(DataActivity::class.java).get()
        // Clears recorded toasts, so the wait below sees this import's toast and not the identical
        // one left by the menu import.
        ShadowToast.reset()
        click(data, "导入备份")
        answerPicker(data, file("backup.json", backup))
        until { toast() != null }
        assertEquals("已导入 1 条，登录后会同步", toast())
        click(data, "导入备份")
        answerPicker(data, file("notes.txt", "随手记".toByteArray()))
        until { toast() == "这不是识办的备份文件" }
        click(data, "导出备份")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(data).nextStartedActivity.action)
    }

    @Test fun healthBannerAndTheServerPageProbe() {
        val settings = SettingsStore(app)
        settings.serverUrl = "http://127.0.0.2:9"
        val main = open(MainActivity::class.java).get()
        until { "服务端工作异常：连接被拒绝" in screen(main) }

        val page = open(SettingsActivity::class.java, SettingsActivity.open(app, SettingsActivity.PAGE_SERVER)).get()
        assertTrue("服务" in screen(page))
        page.findViewById<EditText>(R.id.serverUrl).setText(TestSupport.stubUrl + "/")
        click(page, "检查服务")
        until { "服务端工作正常" in screen(page) }

        settings.serverUrl = TestSupport.stubUrl
        val healthy = open(MainActivity::class.java).get()
        // With the stored URL at TestSupport.stubUrl, a newly opened main screen must show no
        // 服务端工作异常 line.
        until { screen(healthy).none { it.startsWith("服务端工作异常") } }
    }

    @Test fun modulesPageOpensEachPage() {
        val main = open(MainActivity::class.java).get()
        click(main, "更多")
        assertEquals(ModulesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val modules = open(ModulesActivity::class.java).get()
        // Each title must start its activity with the listed page extra. CaptureActivity and
        // DataActivity get none, so getStringExtra returns null and the string shows null.
        val opened = listOf("录入", "账号", "服务", "模型", "数据", "关于").map { title ->
            click(modules, title)
            shadowOf(modules).nextStartedActivity.let { "${it.component!!.shortClassName}:${it.getStringExtra("page")}" }
        }
        assertEquals(listOf(".ui.CaptureActivity:null", ".ui.SettingsActivity:account", ".ui.SettingsActivity:server",
            ".ui.SettingsActivity:model", ".ui.DataActivity:null", ".ui.SettingsActivity:about"), opened)
    }
}

package com.bradavex.app

import android.app.AlarmManager
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.click
import com.bradavex.app.TestSupport.dialog
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.open
import com.bradavex.app.TestSupport.pick
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.toast
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoDraft
import com.bradavex.app.data.TodoStore
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.ui.DetailActivity
import com.bradavex.app.util.TimeFmt
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The detail page: edit and save, complete and restore, delete, 重新识别, images. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class DetailTest {
    private lateinit var store: TodoStore
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @Before fun setUp() { store = TestSupport.freshStore() }

    /**
     * Opens the detail page for id and returns the running activity.
     */
    private fun detail(id: Long) =
        open(DetailActivity::class.java, Intent(app, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_ID, id)).get()

    /**
     * Trigger time of the next alarm Robolectric has recorded, or null when none is scheduled.
     */
    private fun alarmAt(): Long? = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm?.triggerAtTime

    @Test fun editSyncsAndMovesTheReminderThenCompleteRestoreAndDelete() {
        val api = signIn()
        // Created through Sync so a service copy exists, due five hours ahead.
        val todo = Sync.create(app, draft("交水费", System.currentTimeMillis() + 5 * hour))
        val page = detail(todo.id)
        page.findViewById<EditText>(R.id.content).setText("交水电费")
        // The time shortcut replaces the due time before saving.
        click(page, "明天下午")
        click(page, "保存")
        until { toast() == "已保存" }
        val remote = api.listTodos().single()
        assertEquals("交水电费", remote.content)
        // Saving a new time must move the alarm to the time the service now holds.
        assertEquals(remote.timeMillis, alarmAt())

        // A second page instance is used for the complete, restore and delete steps.
        val again = detail(todo.id)
        click(again, "完成")
        until { toast() == "已完成" && api.listTodos().single().completedAt != null }
        click(again, "恢复未完成")
        until { toast() == "已恢复为待办" && api.listTodos().single().completedAt == null }
        click(again, "删除")
        // The delete asks for confirmation first.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { again.isFinishing && store.get(todo.id) == null }
        assertTrue(api.listTodos().isEmpty())
    }

    @Test fun aDeleteTheServiceMissesKeepsTheReminder() {
        signIn()
        val at = System.currentTimeMillis() + 5 * hour
        val todo = Sync.create(app, draft("交水费", at))
        Reminders.sync(app, todo)
        // Points the service at an address where nothing answers, so the delete cannot reach it.
        SettingsStore(app).serverUrl = "http://127.0.0.2:9"
        val page = detail(todo.id)
        click(page, "删除")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { toast() != null }
        assertEquals(at, alarmAt())
        assertNotNull(store.get(todo.id))
    }

    @Test fun unsavedEditsOutlastTheScreenBeingRebuilt() {
        val id = store.insert(draft("交水费"))
        // The controller is kept so the activity can be recreated below.
        val page = open(DetailActivity::class.java, Intent(app, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_ID, id))
        page.get().findViewById<EditText>(R.id.content).setText("交水电费")
        click(page.get(), "明天下午")
        // Recreating rebuilds the page; the typed text and picked time must survive to be saved.
        page.recreate()
        click(page.get(), "保存")
        until { toast() == "已保存" }
        // The expected time is the one TimeFmt gives for the same shortcut label.
        val picked = TimeFmt.shortcuts().first { it.first == "明天下午" }.second
        assertEquals("交水电费" to picked, store.get(id)!!.let { it.content to it.timeMillis })
    }

    @Test fun reparseFillsTheFormOrSavesEveryResult() {
        signIn()
        val one = store.insert(TodoDraft("记一下", null, null, null, "medium", "should", null, "寄快递给妈妈", emptyList()))
        val single = detail(one)
        click(single, "重新识别")
        until { toast() == "已填入识别结果，确认后保存" }
        assertEquals("寄快递给妈妈", single.findViewById<EditText>(R.id.content).text.toString())

        // Two lines of source text parse into two results, which are offered in a list dialog.
        val many = store.insert(TodoDraft("周末", null, null, null, "medium", "should", null, "洗车\n买花", emptyList()))
        val page = detail(many)
        click(page, "重新识别")
        until { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().listView != null }
        // Picking the second entry fills the form with that result.
        pick(1)
        until { page.findViewById<EditText>(R.id.content).text.toString() == "买花" }
        click(page, "重新识别")
        until { dialog().isShowing }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { toast() == "已另存 1 条" }
        assertNotNull(store.all().singleOrNull { it.content == "洗车" })
    }

    @Test fun thumbnailsOpenTheFullScreenPreview() {
        val image = File(app.filesDir, "shot.png")
        // A 64 by 48 PNG is written with ImageIO so a real file can be decoded.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image)
        val id = store.insert(draft("看截图", images = listOf(image.absolutePath)))
        val page = detail(id)
        val thumb = page.findViewById<LinearLayout>(R.id.imageRow).getChildAt(0) as ImageView
        // Thumbnails decode in the background, so the test waits for a bitmap.
        until { thumb.drawable is BitmapDrawable }
        thumb.performClick()
        val preview = ShadowDialog.getLatestDialog() as Dialog
        // The preview's first content child is the full-size image.
        val full = preview.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as ImageView }
        until { full.drawable is BitmapDrawable }
        full.performClick()
        // Tapping the full image closes the preview.
        assertTrue(!preview.isShowing)
    }
}

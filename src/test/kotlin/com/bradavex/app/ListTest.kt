/*
 * Robolectric tests of MainActivity on a 400 by 1600 dp screen: filter chips and search with their
 * empty states, quick capture signed out and signed in, completing and deleting with undo, failed
 * deletes, the long-press later menu, sync merging, failed-sync banners, clipboard offers,
 * launcher shortcuts and banners for reminders that cannot ring. Each test starts from a fresh
 * store with the seen version code set to 18. Most steps wait with until, since loading and
 * syncing finish on background threads.
 */
package com.bradavex.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.click
import com.bradavex.app.TestSupport.dialog
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.later
import com.bradavex.app.TestSupport.open
import com.bradavex.app.TestSupport.pick
import com.bradavex.app.TestSupport.row
import com.bradavex.app.TestSupport.screen
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.texts
import com.bradavex.app.TestSupport.toast
import com.bradavex.app.TestSupport.until
import com.bradavex.app.ai.Parser
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoStore
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.ui.MainActivity
import com.bradavex.app.ui.ReviewActivity
import com.bradavex.app.util.TimeFmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

/** The jobs of the main list: filters, quick capture, complete, delete, later, sync, clipboard, banners. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ListTest {
    private lateinit var store: TodoStore
    private val hour = 3_600_000L

    @Before fun setUp() {
        store = TestSupport.freshStore()
        SettingsStore(app).seenVersionCode = 18
    }

    /**
     * All texts shown in the list view.
     */
    private fun listed(activity: MainActivity) = texts(activity.findViewById(R.id.list)!!)

    @Test fun filtersAndSearchWithTheirEmptyStates() {
        val empty = open(MainActivity::class.java).get()
        assertTrue("先登录" in screen(empty))
        // Overdue by 26 hours, so it counts as expired, not as today.
        store.insert(draft("交房租", System.currentTimeMillis() - 26 * hour))
        store.insert(draft("买牛奶", necessity = "must"))
        val done = store.insert(draft("寄快递"))
        store.update(store.get(done)!!.copy(completedAt = System.currentTimeMillis()))
        val main = open(MainActivity::class.java).get()
        until { "交房租" in listed(main) }
        // Chips show counts: two open, one must, one overdue, one completed and none today.
        click(main, "必须 1")
        until { listed(main).contains("买牛奶") && !listed(main).contains("交房租") }
        click(main, "已过期 1")
        until { listed(main).contains("交房租") && !listed(main).contains("买牛奶") }
        click(main, "已完成 1")
        until { listed(main).contains("寄快递") }
        click(main, "今天 0")
        // A filter with no matches shows its own empty message.
        until { "这个筛选下没有待办" in screen(main) }
        click(main, "待办 2")
        main.findViewById<EditText>(R.id.search).setText("牛奶")
        until { listed(main).contains("买牛奶") && !listed(main).contains("交房租") }
        main.findViewById<EditText>(R.id.search).setText("高铁")
        // A search with no matches names the query in its empty message.
        until { "没有找到「高铁」" in screen(main) }
    }

    @Test fun quickCaptureOnTheDeviceThenToTheAccount() {
        val main = open(MainActivity::class.java).get()
        val input = main.findViewById<EditText>(R.id.quickAdd)
        input.setText("   ")
        click(main, "记下")
        // Blank input is rejected with a toast and nothing is saved.
        assertEquals("先写一句", toast())
        input.setText("明天下午3点交报告")
        // The hint previews the time parsed from the input before saving.
        assertEquals("将提醒 ${TimeFmt.format(Parser.parseTime("明天下午3点"))}", main.findViewById<TextView>(R.id.quickHint).text)
        click(main, "记下")
        until { store.all().isNotEmpty() && "已先记在本机，登录后会同步" in screen(main) }
        assertNull(store.all().single().serverId)
        input.setText("明天下午3点交报告")
        click(main, "记下")
        // Capturing the same text again while the first is still open is rejected.
        assertEquals("这条还在待办里", toast())

        val api = signIn()
        input.setText("买菜")
        click(main, "记下")
        // Signed in, a capture gets a serverId and reaches the service.
        until { store.all().any { it.content == "买菜" && it.serverId != null } }
        assertTrue(api.listTodos().any { it.content == "买菜" })
    }

    @Test fun completeSyncsAndUndoReopens() {
        val api = signIn()
        val todo = Sync.create(app, draft("写周报"))
        val main = open(MainActivity::class.java).get()
        until { "写周报" in listed(main) }
        row(main, "写周报").findViewById<TextView>(R.id.check).performClick()
        until { api.listTodos().single().completedAt != null }
        until { "撤销" in screen(main) }
        click(main, "撤销")
        until { api.listTodos().single().completedAt == null && store.get(todo.id)!!.completedAt == null }
    }

    @Test fun deleteSyncsAndUndoCreatesItAgain() {
        val api = signIn()
        val todo = Sync.create(app, draft("退货"))
        val main = open(MainActivity::class.java).get()
        until { "退货" in listed(main) }
        row(main, "退货").findViewById<android.view.View>(R.id.quickDelete).performClick()
        until { store.get(todo.id) == null && api.listTodos().isEmpty() }
        assertFalse("退货" in listed(main))
        click(main, "撤销")
        until { api.listTodos().map { it.content } == listOf("退货") && store.all().single().serverId != null }
    }

    @Test fun aDeleteTheServiceMissesBringsBackTheTodoAndItsReminderAndUndoAddsNoCopy() {
        val api = signIn()
        val at = System.currentTimeMillis() + 3 * hour
        Reminders.sync(app, Sync.create(app, draft("还书", at)))
        val main = open(MainActivity::class.java).get()
        until { "还书" in listed(main) }
        val settings = SettingsStore(app)
        val url = settings.serverUrl
        // Points the service at an address where nothing answers so the delete fails.
        settings.serverUrl = "http://127.0.0.2:9"
        row(main, "还书").findViewById<android.view.View>(R.id.quickDelete).performClick()
        until { toast() != null && "还书" in listed(main) }
        // After the failure the row returns and exactly one alarm remains, at the original time.
        assertEquals(at, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().triggerAtMs)
        settings.serverUrl = url
        // Undo after the restore must not create a second copy, locally or on the service.
        click(main, "撤销")
        // Gives background work a second to finish before the single-copy checks.
        Thread.sleep(1000)
        until { true }
        assertEquals(listOf("还书"), api.listTodos().map { it.content })
        assertEquals(listOf("还书"), store.all().map { it.content })
    }

    @Test fun undoAfterADeleteWhileSignedOutKeepsItOnTheDevice() {
        val at = System.currentTimeMillis() + 3 * hour
        // Signed out: delete, then undo must restore content, time and its one alarm.
        store.insert(draft("还书", at))
        val main = open(MainActivity::class.java).get()
        until { "还书" in listed(main) }
        row(main, "还书").findViewById<android.view.View>(R.id.quickDelete).performClick()
        until { store.all().isEmpty() }
        click(main, "撤销")
        until { store.all().map { it.content to it.timeMillis } == listOf("还书" to at) }
        assertEquals(at, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().triggerAtMs)
    }

    @Test fun laterSnoozesAndCancels() {
        val id = store.insert(draft("回电话", System.currentTimeMillis() + 3 * hour))
        val main = open(MainActivity::class.java).get()
        until { "回电话" in listed(main) }
        row(main, "回电话").performLongClick()
        // Entry 0 snoozes about ten minutes; the range allows for time passing during the test.
        pick(0)
        val snooze = Reminders.activeSnooze(app, id)!!
        assertTrue(snooze - System.currentTimeMillis() in 9 * 60_000L..10 * 60_000L)
        until { texts(row(main, "回电话")).any { it.startsWith("稍后 ") } }
        row(main, "回电话").performLongClick()
        // Entry 2 snoozes to the same time as the tomorrow-morning shortcut.
        pick(2)
        assertEquals(TimeFmt.shortcuts().first { it.first == "明天上午" }.second, Reminders.activeSnooze(app, id))
        row(main, "回电话").performLongClick()
        // With a snooze active the menu has four entries; entry 3 clears the snooze.
        assertEquals(4, dialog().listView.adapter.count)
        pick(3)
        assertNull(Reminders.activeSnooze(app, id))
    }

    @Test fun syncMergesPushesAndDrops() {
        val api = signIn()
        val phone = api.createTodo(draft("从电脑记的"))
        val gone = Sync.create(app, draft("别处删了"))
        api.deleteTodo(gone.serverId!!)
        store.insert(draft("离线时记的"))
        val main = open(MainActivity::class.java).get()
        until { "从电脑记的" in listed(main) && store.get(gone.id) == null }
        until { api.listTodos().any { it.content == "离线时记的" } }
        api.updateTodo(phone.id, draft("从电脑改的"), null)
        // The private refresh listener is read reflectively to trigger a pull-to-refresh.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(main.findViewById(R.id.refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until { "从电脑改的" in listed(main) }
    }

    @Test fun failedSyncShowsRetryOrExpiredLogin() {
        signIn()
        val settings = SettingsStore(app)
        // An expired token shows the sign-in banner and signs out; an unreachable service shows a
        // retry banner.
        settings.token = "expired"
        val main = open(MainActivity::class.java).get()
        until { "登录已失效。点这里重新登录。" in screen(main) }
        assertFalse(settings.isLoggedIn)

        signIn()
        settings.serverUrl = "http://127.0.0.2:9"
        val retry = open(MainActivity::class.java).get()
        until { screen(retry).any { it.endsWith("。点这里重试。") } }
    }

    @Test fun clipboardOfferSavesOrIsIgnoredForGood() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "周五前交材料"))
        val main = open(MainActivity::class.java)
        later(500)
        assertTrue("剪贴板：周五前交材料" in screen(main.get()))
        click(main.get(), "记下")
        until { store.all().map { it.content } == listOf("周五前交材料") }

        clipboard.setPrimaryClip(ClipData.newPlainText("", "给猫买粮"))
        main.pause().resume()
        later(500)
        // Ignoring a clip hides it, and resuming again does not offer the same text.
        click(main.get(), "忽略")
        assertFalse("剪贴板：给猫买粮" in screen(main.get()))
        main.pause().resume()
        later(500)
        assertFalse("剪贴板：给猫买粮" in screen(main.get()))
    }

    /** The intent of the launcher shortcut [id], as res/xml/shortcuts.xml declares it. */
    private fun shortcut(id: String): Intent {
        // Attributes in the shortcuts XML use the Android namespace.
        val ns = "http://schemas.android.com/apk/res/android"
        val xml = app.resources.getXml(R.xml.shortcuts)
        var current: String? = null
        var intent: Intent? = null
        // A shortcut tag sets the current id; intent and extra tags inside the wanted shortcut
        // build and fill the Intent.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            when (xml.name) {
                "shortcut" -> current = xml.getAttributeValue(ns, "shortcutId")
                "intent" -> if (current == id) intent = Intent(xml.getAttributeValue(ns, "action"))
                    .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
                "extra" -> if (current == id) intent!!.putExtra(xml.getAttributeValue(ns, "name"), xml.getAttributeValue(ns, "value"))
            }
        }
        // Fails the test when no shortcut has that id.
        return intent ?: error("no launcher shortcut $id")
    }

    @Test fun launcherShortcutsOpenNewTodoOrOverdue() {
        val add = open(MainActivity::class.java, shortcut("add")).get()
        val next = shadowOf(add).nextStartedActivity
        // The add shortcut makes the main page start ReviewActivity with the auto extra false.
        assertEquals(ReviewActivity::class.java.name, next.component!!.className)
        assertFalse(next.getBooleanExtra("auto", true))

        store.insert(draft("交房租", System.currentTimeMillis() - 26 * hour))
        store.insert(draft("买牛奶"))
        val overdue = open(MainActivity::class.java, shortcut("overdue")).get()
        until { listed(overdue).contains("交房租") && !listed(overdue).contains("买牛奶") }
    }

    @Test fun bannersForRemindersThatCannotRing() {
        store.insert(draft("开会", System.currentTimeMillis() + 5 * hour))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = open(MainActivity::class.java).get()
        until { "有定时待办，但通知没开。点这里去开启。" in screen(main) }

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // With notifications on but exact alarms disallowed, the banner to allow exact alarms is
        // shown instead.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val exact = open(MainActivity::class.java).get()
        until { "定时提醒可能不准。点这里允许精确闹钟。" in screen(exact) }
        assertNotNull(app.getSystemService(AlarmManager::class.java))
    }
}

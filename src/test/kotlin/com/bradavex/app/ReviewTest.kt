package com.bradavex.app

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.click
import com.bradavex.app.TestSupport.later
import com.bradavex.app.TestSupport.open
import com.bradavex.app.TestSupport.screen
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.toast
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.TodoStore
import com.bradavex.app.ui.ReviewActivity
import com.bradavex.app.util.TimeFmt
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** New todo (ReviewActivity.manual) and recognising input (ReviewActivity.intent with auto). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ReviewTest {
    private lateinit var store: TodoStore

    @Before fun setUp() {
        store = TestSupport.freshStore()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun cards(page: ReviewActivity) = page.findViewById<LinearLayout>(R.id.cards)

    private fun card(page: ReviewActivity, index: Int) = cards(page).getChildAt(index)

    @Test fun newTodoWithCardsAndPickedTimeSavesOnTheDeviceWhenSignedOut() {
        val page = open(ReviewActivity::class.java, ReviewActivity.manual(app)).get()
        // Only recognition mode shows 重新识别, so the manual page must not.
        assertTrue("新建待办" in screen(page) && "重新识别" !in screen(page))
        // An empty content field blocks the save with a toast.
        click(page, "保存")
        assertEquals("先写上要做的事", toast())
        click(page, "再加一条")
        // Added cards are numbered from 1 upward.
        assertEquals(listOf("事项 1", "事项 2"), (0..1).map { card(page, it).findViewById<TextView>(R.id.index).text.toString() })
        card(page, 1).findViewById<TextView>(R.id.remove).performClick()
        assertEquals(1, cards(page).childCount)

        card(page, 0).findViewById<EditText>(R.id.content).setText("体检")
        // The time button opens a date picker, then a time picker. updateDate takes a zero-based
        // month, so 4 is May, and the Calendar.set below uses the same convention.
        card(page, 0).findViewById<TextView>(R.id.timeButton).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, 4, 6) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later(0)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(8, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later(0)
        // Expected millis for 2031-05-06 08:30 local time, with seconds and millis zeroed so the
        // value equals what the pickers produce.
        val picked = Calendar.getInstance().apply { set(2031, 4, 6, 8, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertEquals(TimeFmt.format(picked), card(page, 0).findViewById<TextView>(R.id.timeButton).text)
        click(page, "必须")
        click(page, "保存")
        // Signed out, the save stays on the device with a will-sync-after-login toast, and the
        // page finishes.
        until { toast() == "已先记在本机，登录后会同步" }
        val saved = store.all().single()
        assertEquals(listOf("体检", picked, "must"), listOf(saved.content, saved.timeMillis, saved.necessity))
        assertTrue(page.isFinishing)
    }

    @Test fun newTodoGoesToTheAccountOrStaysHereWhenOffline() {
        val api = signIn()
        val page = open(ReviewActivity::class.java, ReviewActivity.manual(app)).get()
        card(page, 0).findViewById<EditText>(R.id.content).setText("续签合同")
        click(page, "1小时后")
        click(page, "保存")
        until { toast() == "已保存 1 条" }
        assertEquals(store.all().single().serverId, api.listTodos().single { it.content == "续签合同" }.id)

        // With the server unreachable, the save falls back to the device and the row is marked
        // dirty.
        SettingsStore(app).serverUrl = "http://127.0.0.2:9"
        val offline = open(ReviewActivity::class.java, ReviewActivity.manual(app)).get()
        card(offline, 0).findViewById<EditText>(R.id.content).setText("交电费")
        click(offline, "保存")
        until { toast() == "网络不稳，已先记在本机" }
        assertTrue(store.all().single { it.content == "交电费" }.dirty)
    }

    @Test fun recognisesTextIntoCardsAndSavesThem() {
        val api = signIn()
        // nanoTime keeps the first line distinct between runs.
        val text = "订机票 ${System.nanoTime()}\n取护照"
        val page = open(ReviewActivity::class.java, ReviewActivity.intent(app, text, emptyList(), auto = true)).get()
        until { cards(page).childCount == 2 }
        // The hint reports the count of recognised items.
        assertTrue("识别出 2 条。请核对时间、地点和必要性，模型可能看错。" in screen(page))
        click(page, "重新识别")
        // 重新识别 runs recognition again. Waiting for the progress text to disappear makes the second
        // result land before the save.
        until { cards(page).childCount == 2 && "正在交给识办服务识别…" !in screen(page) }
        click(page, "保存")
        until { toast() == "已保存 2 条" }
        assertEquals(setOf(text.lines()[0], "取护照"), api.listTodos().map { it.content }.toSet())
    }

    @Test fun recognitionErrorsAndTheSignedOutFallback() {
        val text = "还快递 ${System.nanoTime()}"
        // Signed out, the page shows the login hint and puts the whole text into one card to edit
        // by hand.
        val signedOut = open(ReviewActivity::class.java, ReviewActivity.intent(app, text, emptyList(), auto = true)).get()
        assertTrue("还没登录。可以先手动填写，或去登录识办账号。" in screen(signedOut))
        assertEquals(text, card(signedOut, 0).findViewById<EditText>(R.id.content).text.toString())

        signIn()
        SettingsStore(app).serverUrl = "http://127.0.0.2:9"
        // The ! suffix keeps this text apart from the signed-out run. With the server unreachable,
        // the failure message appears and the single card stays.
        val failed = open(ReviewActivity::class.java, ReviewActivity.intent(app, text + "!", emptyList(), auto = true)).get()
        until { "识别失败。可以改完手动保存，或重试。" in screen(failed) }
        assertEquals(1, cards(failed).childCount)
    }
}

package com.bradavex.app

import android.app.Activity
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.screen
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Start: BradavexApp, then MainActivity from the launcher intent, signed in to the service
 * stand-in. Also the README's start command: it prints what the list shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StartTest {
    @Before fun setUp() { TestSupport.freshStore() }

    /**
     * The activity class is read from the launch intent's component, so the test follows whatever
     * the manifest marks as the launcher entry.
     */
    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test fun launcherOpensTheGroupedListAndTheReleaseNotesOnce() {
        assertTrue(app is BradavexApp)
        val hour = 3_600_000L
        val api = signIn("小林")
        api.createTodo(draft("交房租", System.currentTimeMillis() - 26 * hour))
        api.createTodo(draft("买牛奶", necessity = "must"))
        api.createTodo(draft("看牙医", System.currentTimeMillis() + 50 * hour))
        api.createTodo(draft("寄快递"), completedAt = System.currentTimeMillis())

        val main = launch()
        until { "小林 · 未完成 3 · 必须 1 · 今天 0" in screen(main) }
        val shown = screen(main)
        println(shown.joinToString("\n"))
        assertTrue(shown.containsAll(listOf("已过期 1", "之后 1", "未定时间 1", "交房租", "看牙医", "买牛奶", "已完成 1")))
        val notes = ShadowDialog.getLatestDialog()
        assertEquals("· 模型页可以切换到 DeepSeek。它只识别文字，图片仍用 Grok。", (notes as androidx.appcompat.app.AlertDialog)
            .findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        notes.dismiss()
        // Launching again must not show the notes a second time, so the latest dialog is still the
        // one that was dismissed.
        launch()
        assertEquals(notes, ShadowDialog.getLatestDialog())
    }
}

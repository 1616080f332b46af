package com.bradavex.app

import android.app.Activity
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.screen
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.TodoStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StartTest {
    @Before fun setUp() { TestSupport.freshStore() }

    @Test fun launcherOpensTheGroupedList() {
        val store = TodoStore.get(app)
        val hour = 3_600_000L
        store.insert(draft("交房租", System.currentTimeMillis() - 26 * hour))
        store.insert(draft("买牛奶"))
        store.insert(draft("看牙医", System.currentTimeMillis() + 50 * hour))
        val done = store.insert(draft("寄快递"))
        store.update(store.get(done)!!.copy(completedAt = System.currentTimeMillis()))

        assertTrue(app is BradavexApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        until { "交房租" in screen(activity) }
        val shown = screen(activity)
        assertTrue(shown.containsAll(listOf("已过期 1", "之后 1", "未定时间 1", "已完成 1")))
        assertTrue("还没登录 · 未完成 3" in shown)
    }
}

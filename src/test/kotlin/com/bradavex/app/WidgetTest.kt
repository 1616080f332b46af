package com.bradavex.app

import android.appwidget.AppWidgetManager
import android.view.View
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.later
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.texts
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoStore
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.ui.DetailActivity
import com.bradavex.app.ui.TodoWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget: open todos, the count, complete from it, taps, refresh on changes. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var store: TodoStore

    @Before fun setUp() { store = TestSupport.freshStore() }

    @Test fun showsFourOpenTodosCompletesAndRefreshes() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidgets(TodoWidget::class.java, R.layout.widget_todo, 1).single()
        later(300)
        assertTrue("没有未完成的待办" in texts(widgets.getViewFor(id)))

        val api = signIn()
        val first = Sync.create(app, draft("最早", System.currentTimeMillis() + 3_600_000L))
        listOf("二", "三", "四", "五").forEach { store.insert(draft(it)) }
        later(300)
        val view = widgets.getViewFor(id)
        assertTrue(texts(view).containsAll(listOf("未完成 5", "最早", "还有 1 条")))

        view.findViewById<View>(R.id.open0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened.component!!.className)
        assertEquals(first.id, opened.getLongExtra(DetailActivity.EXTRA_ID, -1))

        // The wait ends only once the row is completed and no longer dirty, so the server must
        // already have the completion.
        view.findViewById<View>(R.id.check0).performClick()
        until { store.get(first.id)!!.completedAt != null && !store.get(first.id)!!.dirty }
        assertTrue(api.listTodos().single().completedAt != null)
        later(300)
        assertTrue(texts(widgets.getViewFor(id)).contains("未完成 4"))
    }

    @Test fun aSnoozeAndItsCancellationRefreshTheWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidgets(TodoWidget::class.java, R.layout.widget_todo, 1).single()
        val id = store.insert(draft("取快递", System.currentTimeMillis() + 5 * 3_600_000L))
        later(300)
        // The snooze and its cancellation must each refresh the widget on their own, with no other
        // store change in between.
        Reminders.snoozeIn(app, id, 10)
        later(300)
        assertTrue(texts(widgets.getViewFor(widget)).any { it.startsWith("稍后") })
        Reminders.clearSnooze(app, id)
        later(300)
        assertTrue(texts(widgets.getViewFor(widget)).none { it.startsWith("稍后") })
    }
}

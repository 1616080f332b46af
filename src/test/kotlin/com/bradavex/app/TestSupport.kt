/*
 * Holds the helpers the Robolectric tests share. These include a Node stub service started once
 * per run, a store reset between tests, a loop that waits for background work, and readers that
 * collect visible text or find views. Tests call freshStore in @Before, then signIn, which points
 * SettingsStore at the stub and registers a new account. The until helper runs the main looper,
 * because results posted from worker threads only run when it idles.
 */
package com.bradavex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.TodoDraft
import com.bradavex.app.data.TodoStore
import com.bradavex.app.net.ApiClient
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.HttpURLConnection
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sun.misc.Unsafe

/** Shared by the tests: the service stand-in, a clean store, waiting for Io work, reading screens. */
object TestSupport {
    /** The service stand-in that most tests share, started once per test run. */
    val stubUrl: String by lazy { startStub() }

    /** Starts stubs/service.js on a free port of 127.0.0.2 with [env] added; returns its base URL. */
    fun startStub(env: Map<String, String> = emptyMap()): String {
        allowPatch()
        // Port 0 lets the stub pick a free port. Its first output line, read below, must be the
        // base URL. stderr is merged into stdout, so an early error line would be read as the URL.
        val builder = ProcessBuilder("node", File("stubs/service.js").absolutePath, "127.0.0.2", "0")
        builder.environment().putAll(env)
        val process = builder.redirectErrorStream(true).start()
        // The shutdown hook stops the stub when the test JVM exits, since nothing else keeps a
        // handle on the process.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        return process.inputStream.bufferedReader().readLine() ?: error("the service stand-in did not start")
    }

    /**
     * Android's HttpURLConnection sends PATCH (ApiClient's updates); the JVM's, which serves the
     * app under Robolectric, refuses it by name. Adds it to the JVM's list of methods.
     */
    private fun allowPatch() {
        // The static methods array is read and replaced through Unsafe's static base and offset
        // instead of Field.set. The check below keeps repeat calls from adding PATCH twice.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val methods = HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafe.staticFieldBase(methods)
        val offset = unsafe.staticFieldOffset(methods)
        @Suppress("UNCHECKED_CAST")
        val known = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in known) unsafe.putObject(base, offset, known + "PATCH")
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * TodoStore keeps one instance per process and FileProvider its roots; each test gets its own
     * database and data folder.
     */
    fun freshStore(): TodoStore {
        TodoStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return TodoStore.get(app)
    }

    /**
     * Importance is fixed at medium and the other unnamed fields at null. Tests vary only content,
     * time, necessity and images.
     */
    fun draft(content: String, time: Long? = null, necessity: String = "should", images: List<String> = emptyList()) =
        TodoDraft(content, time, null, null, "medium", necessity, null, null, images)

    /** Points the app at the stand-in and registers a new account there; returns its client. */
    fun signIn(name: String = "u" + System.nanoTime()): ApiClient {
        val settings = SettingsStore(app)
        settings.serverUrl = stubUrl
        val client = ApiClient(settings)
        client.register(name, "secret1", name)
        return client
    }

    /** Runs the main looper until [done] holds, while Io's threads work. */
    fun until(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The timeout is checked only after done, so a condition that becomes true on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Every shown text under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        // Hidden subtrees give nothing, and neither do views that are not text, so the list
        // matches what a user can read.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun screen(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Lets [ms] of the main looper's clock pass, running what falls due. */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks the [index]th item of the latest list dialog. */
    fun pick(index: Int) {
        val list = dialog().listView
        // A fresh row view from the adapter is passed as the clicked view, so the list's item
        // listener fires with this position and id.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    /** The first shown view under [root] whose text is [text]. */
    fun find(root: View, text: String): View? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    fun click(activity: Activity, text: String) {
        (find(activity.window.decorView, text) ?: error("no \"$text\" on screen")).performClick()
    }

    /** The list row that shows [content]. */
    fun row(activity: Activity, content: String): View {
        // Only rows currently attached to the RecyclerView are searched. Content scrolled out of
        // view is not found, and first throws.
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        return (0 until list.childCount).map(list::getChildAt)
            .first { it.findViewById<TextView>(R.id.content)?.text.toString() == content }
    }
}

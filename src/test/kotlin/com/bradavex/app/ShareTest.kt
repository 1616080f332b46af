package com.bradavex.app

import android.content.Intent
import android.net.Uri
import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.open
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.TestSupport.toast
import com.bradavex.app.TestSupport.until
import com.bradavex.app.data.TodoStore
import com.bradavex.app.share.ShareActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text and images shared from other apps (ACTION_SEND, ACTION_SEND_MULTIPLE). */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private lateinit var store: TodoStore

    @Before fun setUp() { store = TestSupport.freshStore() }

    /**
     * setClass replaces any component on the intent, so every case can start from a plain action
     * intent. get() returns the activity after setup, which lets the test read isFinishing.
     */
    private fun share(intent: Intent) = open(ShareActivity::class.java, intent.setClass(app, ShareActivity::class.java)).get()

    /**
     * Each file holds its own name as bytes, so reading the copied images back shows both their
     * source and their order.
     */
    private fun image(name: String): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(name.toByteArray()) })

    @Test fun sharedTextAndImagesBecomeTodos() {
        val nothing = share(Intent(Intent.ACTION_SEND).setType("text/plain"))
        assertEquals("没有收到文字或图片", toast())
        assertTrue(nothing.isFinishing)

        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "1. 买牛奶\n- 取快递"))
        until { toast() == "已先记在本机，登录后会同步" }
        assertEquals(setOf("买牛奶", "取快递"), store.all().map { it.content }.toSet())

        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(image("a.jpg"), image("b.jpg"))))
        until { store.all().size == 3 }
        val photos = store.all().first { it.content == "查看导入的图片" }.imagePaths.map { File(it).readText() }
        assertEquals(listOf("a.jpg", "b.jpg"), photos)

        val api = signIn()
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "预约理发"))
        until { toast() == "已记入 1 条" }
        assertTrue(api.listTodos().any { it.content == "预约理发" })
    }
}

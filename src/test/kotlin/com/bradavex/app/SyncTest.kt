package com.bradavex.app

import com.bradavex.app.TestSupport.app
import com.bradavex.app.TestSupport.draft
import com.bradavex.app.TestSupport.signIn
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoStore
import com.bradavex.app.net.ApiException
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sync against the service stand-in: what may stay on the device, capture, pull, push, images. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var store: TodoStore
    private val settings get() = SettingsStore(app)

    @Before fun setUp() { store = TestSupport.freshStore() }

    @Test fun onlyOfflineExpiredAndServerErrorsMayStayOnTheDevice() {
        // Network failures, a message-only ApiException, 401 and 503 may be kept locally. 400 and
        // 409 are rejections that must reach the user.
        assertEquals(
            listOf(true, true, true, true, false, false),
            listOf(IOException(), ApiException("断网"), ApiException("x", 401), ApiException("x", 503),
                ApiException("x", 400), ApiException("x", 409)).map(Sync::canKeep),
        )
    }

    @Test fun captureFallsBackOnTheDeviceAndRethrowsARepeat() {
        val api = signIn()
        api.createTodo(draft("服务器上已有"))
        try {
            Sync.capture(app, "服务器上已有", emptyList())
            throw AssertionError("a repeat was accepted")
        } catch (e: ApiException) {
            assertEquals("这条还在待办里" to 409, e.message to e.httpCode)
        }

        // The bad token gets a 401, so the text is stored locally and needLogin asks for a new
        // sign-in. Afterwards, pointing the server URL elsewhere yields the network-failure
        // message.
        settings.token = "expired"
        assertEquals(Sync.capture(app, "续费", emptyList()).let { it.message to it.needLogin }, "登录已失效，已先记在本机" to true)
        signIn()
        settings.serverUrl = "http://127.0.0.2:9"
        assertEquals("网络不稳，已先记在本机", Sync.capture(app, "交物业费", emptyList()).message)
        // The second capture of the same text is caught on the device, so the filter below sees it
        // only once.
        assertEquals("还在待办里", Sync.capture(app, "交物业费", emptyList()).message)
        assertEquals(setOf("续费", "交物业费"), store.all().filter { it.dirty && it.serverId == null }.map { it.content }.toSet())
    }

    @Test fun pullPushesDirtyRowsTakesNewerRemoteOnesAndDropsDeleted() {
        val api = signIn()
        val mine = Sync.create(app, draft("本地改"))
        val theirs = Sync.create(app, draft("别处改"))
        val deleted = Sync.create(app, draft("别处删"))
        // The local edit is dated a minute ahead so that it beats the server copy. The remote edit
        // and the delete bypass the store.
        store.update(store.get(mine.id)!!.copy(content = "本地改过", dirty = true, updatedAt = System.currentTimeMillis() + 60_000))
        api.updateTodo(theirs.serverId!!, draft("别处改过"), null)
        api.deleteTodo(deleted.serverId!!)
        store.insert(draft("还没上传"))

        // One pull must push the dirty edit and the row that was never uploaded, take the remote
        // edit, and drop the row deleted remotely.
        Sync.pull(app)
        val remote = api.listTodos().map { it.content }.toSet()
        assertEquals(setOf("本地改过", "别处改过", "还没上传"), remote)
        assertEquals("别处改过", store.get(theirs.id)!!.content)
        assertNull(store.get(deleted.id))
        assertTrue(store.all().none { it.dirty })
    }

    @Test fun aChangeToATodoDeletedElsewhereGoesBackUpAndThePullGoesOn() {
        val api = signIn()
        val parcel = Sync.create(app, draft("寄快递"))
        Sync.create(app, draft("取干洗衣服"))
        store.update(store.get(parcel.id)!!.copy(content = "寄快递到公司", dirty = true))
        api.deleteTodo(parcel.serverId!!)
        api.createTodo(draft("别处新建"))

        Sync.pull(app)
        assertEquals(setOf("寄快递到公司", "取干洗衣服", "别处新建"), api.listTodos().map { it.content }.toSet())
        assertEquals(setOf("寄快递到公司", "取干洗衣服", "别处新建"), store.all().map { it.content }.toSet())
        assertTrue(store.all().none { it.dirty })
    }

    @Test fun pulledImagesAreFetchedIntoTheInbox() {
        val api = signIn()
        val photo = File(app.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        val remote = api.createTodo(draft("看照片", images = listOf(photo.path)))
        Sync.pull(app)
        val local = store.findByServerId(remote.id)!!
        assertTrue(local.imagePaths.isEmpty())
        assertTrue(Sync.cacheImages(app))
        val fetched = File(store.get(local.id)!!.imagePaths.single())
        assertEquals(File(File(app.filesDir, "inbox"), "srv_${remote.id}.jpg"), fetched)
        assertTrue(fetched.readBytes().contentEquals(byteArrayOf(7, 8, 9)))
        assertFalse(Sync.cacheImages(app))
    }
}

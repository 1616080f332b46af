package com.bradavex.app.data

import android.content.Context
import com.bradavex.app.net.ApiClient
import com.bradavex.app.net.ApiException
import com.bradavex.app.net.RemoteTodo
import com.bradavex.app.reminder.Reminders
import org.json.JSONException
import java.io.File
import java.io.IOException

// 与服务器的双向同步：合并本地与云端记录，并排队补下载图片
object Sync {
    /**
     * Single monitor for every store mutation and for imageJobs; JVM monitors are reentrant, so
     * ingest can call pull while already holding it.
     */
    private val lock = Any()

    // 本地还缺、待补下载的图片：(本地记录 id, 服务器 id, 图片地址列表，从 0 起)
    private data class ImageJob(val localId: Long, val serverId: String, val urls: List<String>)

    /**
     * Filled by mergeRemote, pruned by ingest, drained by cacheImages, always under lock; the same
     * record can be queued again by each pull until cacheImages runs.
     */
    private val imageJobs = ArrayList<ImageJob>()

    /**
     * True for non-API errors such as IOException, and for code 0, 401 or any code of 500 and up;
     * a 404 or 422 gives false, so capture rethrows it.
     */
    fun canKeep(error: Exception): Boolean {
        return error !is ApiException || error.httpCode == 0 || error.httpCode == 401 || error.httpCode >= 500
    }

    /**
     * Inserts without passing a server id, so the next pushDirty creates the record on the server.
     */
    fun keepLocal(context: Context, draft: TodoDraft): Todo {
        val id = TodoStore.get(context).insert(draft)
        val todo = TodoStore.get(context).get(id) ?: error("本地保存失败")
        Reminders.sync(context, todo)
        return todo
    }

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun capture(context: Context, text: String?, imagePaths: List<String>): CaptureResult {
        // If the share parser yields nothing, falls back to one draft from the trimmed text, or a
        // placeholder text when only images exist; blank text with no images yields an empty list.
        val drafts = OfflineDrafts.fromShare(text, imagePaths)
            .ifEmpty { text?.trim().orEmpty().let { if (it.isEmpty() && imagePaths.isEmpty()) emptyList() else listOf(OfflineDrafts.fromLine(it.ifBlank { "查看导入的图片" }, imagePaths)) } }
        if (drafts.isEmpty()) throw IllegalArgumentException("没有可记的内容")
        if (imagePaths.isEmpty() && alreadyOpen(context, drafts)) {
            return CaptureResult("还在待办里", 0, false)
        }
        val settings = SettingsStore(context)
        // Logged out, so every draft is stored locally and the count is the number of drafts.
        if (!settings.isLoggedIn) {
            drafts.forEach { keepLocal(context, it) }
            return CaptureResult("已先记在本机，登录后会同步", drafts.size, false)
        }
        try {
            // Sends the raw text and images, not the parsed drafts; the count comes from the
            // server.
            val count = ingest(context, text, imagePaths)
            return CaptureResult("已记入 $count 条", count, false)
        } catch (error: Exception) {
            if (!canKeep(error)) throw error
            // Drafts already open locally are skipped so a retried capture does not store them
            // twice.
            val missing = drafts.filterNot { alreadyOpen(context, listOf(it)) }
            if (missing.isEmpty()) return CaptureResult("还在待办里", 0, false)
            missing.forEach { keepLocal(context, it) }
            // Only a 401 sets the third result field, alongside the login-expired message.
            val expired = (error is ApiException) && error.httpCode == 401
            val message = if (expired) "登录已失效，已先记在本机" else "网络不稳，已先记在本机"
            return CaptureResult(message, missing.size, expired)
        }
    }

    private fun alreadyOpen(context: Context, drafts: List<TodoDraft>): Boolean {
        if (drafts.isEmpty()) return false
        val open = TodoStore.get(context).all().filter { it.completedAt == null }.map { it.content }.toSet()
        return drafts.all { it.content in open }
    }

    // 全量拉取并合并：服务器记录覆盖本地同 ServerId 副本，本地独有的先推上去
    @Throws(IOException::class, JSONException::class)
    fun pull(context: Context) {
        synchronized(lock) {
            val settings = SettingsStore(context)
            if (!settings.isLoggedIn) return
            val api = ApiClient(settings)
            val me = api.me()
            Account.adopt(context, settings.userId, me.id)
            settings.username = me.username
            settings.displayName = me.displayName
            settings.applyAi(me.ai.baseUrl, me.ai.model, me.ai.apiKey)
            val store = TodoStore.get(context)

            // 先把本地脏改动推上去（离线期间改的内容不能被服务器数据淹没）
            pushDirty(api, store)

            val remote = api.listTodos()
            val remoteIds = remote.map { it.id }.toSet()
            remote.forEach { mergeRemote(context, api, store, it) }

            // 服务器没有但本地还以为有的记录：有脏改动的补推上去，其余跟着删
            store.all().filter { !it.serverId.isNullOrBlank() && it.serverId !in remoteIds }.forEach {
                if (it.dirty) {
                    val pushed = api.createTodo(it.asDraft(), it.completedAt, it.createdAt)
                    store.markClean(it.id, pushed.updatedAt, pushed.id, it.updatedAt)
                } else {
                    store.delete(it.id)
                }
            }
        }
    }

    // 吸收一次 AI 导入，返回新增条数；顺带把最新全量合一遍
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun ingest(context: Context, text: String?, imagePaths: List<String>): Int = synchronized(lock) {
        val settings = SettingsStore(context)
        if (!settings.isLoggedIn) error("请先登录")
        val store = TodoStore.get(context)
        // Server ids present before the import; any id not in this set after pull is treated as
        // created by this import.
        val before = store.all().mapNotNull { it.serverId }.toSet()
        val result = ApiClient(settings).ingest(text, imagePaths)
        try {
            // Nested call into pull takes the same lock again, which the reentrant monitor allows.
            pull(context)
            attachLocalImages(store, before, imagePaths)
            store.all().filter { !it.serverId.isNullOrBlank() && it.serverId !in before }.forEach { Reminders.sync(context, it) }
            // Drops jobs whose record already has at least as many existing files as URLs; jobs
            // whose record is gone are kept.
            imageJobs.removeAll {
                val todo = store.get(it.localId) ?: return@removeAll false
                todo.imagePaths.count { p -> File(p).exists() } >= it.urls.size
            }
        } catch (e: Exception) {
            // 导入本身已成功，后续同步失败不影响返回结果
        }
        // Returned even when pull or the follow-up steps threw.
        result
    }

    @Throws(IOException::class, JSONException::class)
    fun create(context: Context, draft: TodoDraft): Todo {
        synchronized(lock) {
            val settings = SettingsStore(context)
            if (!settings.isLoggedIn) error("请先登录识办账号")
            // Server first: if this throws, nothing is stored locally.
            val remote = ApiClient(settings).createTodo(draft)
            val id = TodoStore.get(context).insert(
                draft,
                remote.id,
                remote.createdAt,
                remote.completedAt,
                remote.updatedAt,
                dirty = false
            )
            return TodoStore.get(context).get(id) ?: error("本地保存失败")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun update(context: Context, todo: Todo): Todo {
        synchronized(lock) {
            val store = TodoStore.get(context)
            // Saved as dirty with a fresh timestamp before any network call, so a failed request
            // leaves the edit for pull to push.
            val nextTodo = todo.copy(updatedAt = System.currentTimeMillis(), dirty = true)
            store.update(nextTodo)
            val settings = SettingsStore(context)
            val remoteId = nextTodo.serverId
            // 没登录或还没和服务器建立关系时先留脏，登录/下一次同步再推
            if (!settings.isLoggedIn || remoteId.isNullOrBlank()) return store.get(nextTodo.id) ?: nextTodo
            val remote = ApiClient(settings).updateTodo(remoteId, nextTodo.asDraft(), nextTodo.completedAt)
            store.markClean(nextTodo.id, remote.updatedAt, null, nextTodo.updatedAt)
            return store.get(nextTodo.id) ?: nextTodo
        }
    }

    fun delete(context: Context, todo: Todo) {
        synchronized(lock) {
            val settings = SettingsStore(context)
            val remoteId = todo.serverId
            // A failing server delete throws before the local delete, so the record stays.
            if (settings.isLoggedIn && !remoteId.isNullOrBlank()) ApiClient(settings).deleteTodo(remoteId)
            TodoStore.get(context).delete(todo.id, false)
        }
    }

    // 把所有脏改动与未上云的本机记录推上去
    @Throws(IOException::class, JSONException::class)
    private fun pushDirty(api: ApiClient, store: TodoStore) {
        // First pass updates dirty records already linked to the server; a 404 skips the record
        // and leaves it dirty.
        store.all().filter { it.dirty && !it.serverId.isNullOrBlank() }.forEach {
            // 服务器上已被删掉（404）的留给 pull 后面补推
            val remote = try {
                api.updateTodo(it.serverId ?: "", it.asDraft(), it.completedAt)
            } catch (e: ApiException) {
                if (e.httpCode == 404) return@forEach else throw e
            }
            store.markClean(it.id, remote.updatedAt, null, it.updatedAt)
        }
        // Second pass creates every record without a server id, dirty or not, and stores the
        // returned id.
        store.all().filter { it.serverId.isNullOrBlank() }.forEach {
            val remote = api.createTodo(it.asDraft(), it.completedAt, it.createdAt)
            store.markClean(it.id, remote.updatedAt, remote.id, it.updatedAt)
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun mergeRemote(context: Context, api: ApiClient, store: TodoStore, remote: RemoteTodo) {
        val local = store.findByServerId(remote.id)
        // 本地有待推的新改动：先推，胜负按时间说了算
        if (local != null && local.dirty && local.updatedAt >= remote.updatedAt) {
            val pushed = api.updateTodo(remote.id, local.asDraft(), local.completedAt)
            store.markClean(local.id, pushed.updatedAt, null, local.updatedAt)
            return
        }
        // 图片：优先保留本机仍存在的文件，还缺的排队补下载
        val existingImages = local?.imagePaths?.filter { File(it).exists() }.orEmpty()
        // Keeps the existing files if any remain, otherwise the old path list even if those files
        // are missing.
        val keptImages = if (existingImages.isNotEmpty()) existingImages else local?.imagePaths.orEmpty()
        if (local == null) {
            store.insert(remote.toDraft(keptImages), remote.id, remote.createdAt, remote.completedAt, remote.updatedAt, dirty = false)
        } else {
            store.replaceIfFresh(local.copy(
                content = remote.content,
                timeMillis = remote.timeMillis,
                timeText = remote.timeText,
                location = remote.location,
                importance = remote.importance,
                necessity = remote.necessity,
                note = remote.note,
                sourceText = remote.sourceText,
                imagePaths = keptImages,
                createdAt = remote.createdAt,
                completedAt = remote.completedAt,
                serverId = remote.id,
                updatedAt = remote.updatedAt,
                dirty = false,
            ))
        }
        val saved = store.findByServerId(remote.id)
        // Uses the URL list, or the single imageUrl when the list is empty.
        val urls = remote.imageUrls.ifEmpty { listOfNotNull(remote.imageUrl) }
        val have = saved?.imagePaths?.count { File(it).exists() } ?: 0
        // Queues when fewer files exist than URLs, e.g. 3 URLs and 1 file.
        if (saved != null && urls.isNotEmpty() && have < urls.size) {
            imageJobs.add(ImageJob(saved.id, remote.id, urls))
        }
    }

    // 补下载待取图片，返回是否有新图到账
    fun cacheImages(context: Context): Boolean {
        // Copies and clears under the lock, then downloads outside it so syncs are not blocked; if
        // logged out, the cleared jobs are dropped.
        val jobs = synchronized(lock) {
            val pending = imageJobs.toList()
            imageJobs.clear()
            pending
        }
        if (jobs.isEmpty()) return false
        val settings = SettingsStore(context)
        if (!settings.isLoggedIn) return false
        val api = ApiClient(settings)
        val store = TodoStore.get(context)
        return jobs.map { job ->
            val saved = job.urls.mapIndexed { i, _ -> cacheImage(context, api, job.serverId, i, job.urls[i]) }
            store.fillImages(job.localId, saved)
        }.any { it }
    }

    // 给导入后新落库的记录按创建顺序分配本机图片
    private fun attachLocalImages(store: TodoStore, before: Set<String>, imagePaths: List<String>) {
        val paths = imagePaths.filter { File(it).exists() }
        if (paths.isEmpty()) return
        // Records new since the snapshot, in creation order, so images line up with the order the
        // server created them.
        val fresh = store.all().filter { !it.serverId.isNullOrBlank() && it.serverId !in before }.sortedBy { it.createdAt }
        if (fresh.isEmpty()) return
        fresh.forEachIndexed { i, todo ->
            val pick = imagesFor(paths, fresh.size, i)
            if (pick.isNotEmpty()) store.setImages(todo.id, pick)
        }
    }

    // 多条时每条按序取一张，多出来的都归第一条
    private fun imagesFor(paths: List<String>, total: Int, index: Int): List<String> {
        // A single record takes every path. With 5 paths and 3 records, index 0 gets paths 0, 3
        // and 4, while index 1 and 2 get one each. With 2 paths and 3 records, index 2 gets none
        // and is skipped.
        if (total <= 1) return paths
        return if (index == 0 && paths.size > total) listOf(paths[0]) + paths.drop(total)
        else listOfNotNull(paths.getOrNull(index))
    }

    // 第 0 张存为 srv_{serverId}.jpg，其余为 srv_{serverId}_{index}.jpg；已有非空文件直接复用
    private fun cacheImage(context: Context, api: ApiClient, serverId: String, index: Int, imageUrl: String): String? {
        val name = (if (index == 0) "srv_$serverId" else "srv_${serverId}_$index") + ".jpg"
        val inbox = File(context.filesDir, "inbox").apply { mkdirs() }
        val file = File(inbox, name)
        // Reuse needs a non-empty file, so an empty leftover is downloaded again.
        if (file.exists() && file.length() > 0) return file.absolutePath
        return try {
            api.downloadImage(imageUrl, file)
            file.absolutePath
        } catch (e: Exception) {
            // Removes a partial file so the reuse check cannot return it later.
            if (file.exists()) file.delete()
            null
        }
    }

    /**
     * Positional mapping of the server fields, with the given image paths in place of the URLs.
     */
    private fun RemoteTodo.toDraft(images: List<String>) = TodoDraft(
        content, timeMillis, timeText, location, importance, necessity, note, sourceText, images
    )
}

package com.bradavex.app.ui

import android.content.Context
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.net.ApiClient
import com.bradavex.app.util.Io

/**
 * 后台识别的进行中状态，结果按 key 暂存。
 */
object ParseJob {
    @Volatile var running = false
    var key: String? = null
    var result: String? = null
    var error: String? = null
    var listener: ((String?, String?) -> Unit)? = null
    private var generation = 0

    fun start(context: Context, jobKey: String, text: String?, images: List<String>, force: Boolean) {
        // Same key already running or finished: keep it unless force is set.
        if (!force && key == jobKey && (running || result != null || error != null)) return
        // A new generation makes any earlier run drop its result at the check below; the check and
        // the writes hold the same lock, so an older run cannot land between them.
        val gen = synchronized(this) {
            key = jobKey
            result = null
            error = null
            running = true
            ++generation
        }
        // The background work keeps only the application context, not the caller.
        val app = context.applicationContext
        Io.run {
            val out = try {
                Pair(ApiClient(SettingsStore(app)).parse(text, images), null)
            } catch (e: Exception) {
                Pair(null, e.message ?: "识别失败")
            }
            synchronized(this) {
                if (gen != generation) return@run  // 已被新任务取代
                running = false
                result = out.first
                error = out.second
            }
            // Listener is read at completion and called through Io.ui.
            listener?.let { Io.ui { it(result, error) } }
        }
    }
}

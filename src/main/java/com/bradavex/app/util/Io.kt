/*
 * Runs blocks on a shared cached thread pool or posts them to the main looper; callers do blocking
 * work inside run and hand results back with ui.
 */
package com.bradavex.app.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** 后台线程与主线程之间的切换。 */
object Io {
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /** 在后台线程执行，网络和数据库都走这里。 */
    fun run(block: () -> Unit) {
        pool.execute(block)
    }

    /** 回到主线程执行，界面更新都走这里。 */
    fun ui(block: () -> Unit) {
        main.post(block)
    }
}

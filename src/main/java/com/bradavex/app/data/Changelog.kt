/*
 * Holds the release list, newest first, and shows the installed build's notes once after an
 * upgrade. promptIfNeeded compares BuildConfig.VERSION_CODE with the code saved in SettingsStore
 * and records the new code before it shows the dialog. The dialog also offers a button into
 * ChangelogActivity, and openChangelog opens that same screen from any Context.
 */
package com.bradavex.app.data

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bradavex.app.BuildConfig
import com.bradavex.app.ui.ChangelogActivity

// 更新记录：最新的版本放在最前面。
object Changelog {
    /**
     * code is matched against BuildConfig.VERSION_CODE, and name only appears in the dialog title.
     */
    data class Release(val name: String, val code: Int, val notes: List<String>)

    /**
     * latest() takes the first element, so new releases go at the front; the codes here fall by
     * one, from 18 down to 2.
     */
    val releases = listOf(
        Release(
            "1.4.13", 18,
            listOf("模型页可以切换到 DeepSeek。它只识别文字，图片仍用 Grok。")
        ),
        Release(
            "1.4.12", 17,
            listOf("检查更新改为读取识办服务上的版本。")
        ),
        Release(
            "1.4.11", 16,
            listOf("账号页可以登录或绑定 GitHub。")
        ),
        Release(
            "1.4.10", 15,
            listOf("未登录只显示登录，已登录只显示账号操作。登录失效会退出。")
        ),
        Release(
            "1.4.9", 14,
            listOf("公网改为 https://todo-service.example:40400。")
        ),
        Release(
            "1.4.8", 13,
            listOf("公网地址不再带端口。官网可以下载安装包。")
        ),
        Release(
            "1.4.7", 12,
            listOf("公网服务改为 40400 端口。")
        ),
        Release(
            "1.4.6", 11,
            listOf("账号、服务、模型、数据和关于分成独立页面。")
        ),
        Release(
            "1.4.5", 10,
            listOf("手机和桌面都可以探活，并明确显示服务端是否工作正常。")
        ),
        Release(
            "1.4.4", 9,
            listOf("修复安装后打开闪退。")
        ),
        Release(
            "1.4.3", 8,
            listOf("可以检查是否有新版本，并直接下载安装。")
        ),
        Release(
            "1.4.2", 7,
            listOf(
                "设置底部可以查看更新记录。",
                "升级后第一次打开，会提示这一版改了什么。"
            )
        ),
        Release(
            "1.4.1", 6,
            listOf(
                "默认连接公网服务，不用再填电脑的局域网地址。",
                "以前保存的本机或局域网地址会自动换成公网。"
            )
        ),
        Release(
            "1.4.0", 5,
            listOf(
                "桌面小组件可以看到未完成待办，点圆圈即可完成。",
                "识别错了可以重新识别。",
                "图片识别会多等一会儿，不再那么容易只记下「查看导入的图片」。",
                "10 分钟内同一句不会再记一条。底部输入可以一次粘贴多行。"
            )
        ),
        Release(
            "1.3.0", 4,
            listOf(
                "没登录或网络失败时，文字和图片会先记在本机，下次自动补传。",
                "提醒可以稍后 10 分钟或 1 小时。错过的到点提醒，打开应用会补一次。",
                "多张图片都会留下。",
                "可以导出、导入待办。"
            )
        ),
        Release(
            "1.2.0", 3,
            listOf(
                "「明天下午 3 点」「今晚」「下周五」会落到具体提醒时间。",
                "列表先出文字，图片在后台补上。",
                "记下失败会先存在本机。重复的一句会提示已经在待办里。",
                "登录失效会带去重新登录。可以清理已完成。"
            )
        ),
        Release(
            "1.1.0", 2,
            listOf(
                "勾选和删除会立刻生效，同步失败会留在本机稍后补传。",
                "下拉可以手动同步，滑动更顺。",
                "剪贴板不会每次回到前台都弹出。",
                "通知里点完成会同步到账号。详情里的图片可以点开看大图。"
            )
        )
    )

    /**
     * Would throw NoSuchElementException if releases were empty.
     */
    fun latest(): Release = releases.first()

    /**
     * Example: notes ["a", "b"] give "· a\n· b".
     */
    fun notes(release: Release): String = release.notes.joinToString("\n") { "· $it" }

    // 升级到新版本后第一次打开，弹一次提示；之后同一版本不再弹。
    fun promptIfNeeded(activity: AppCompatActivity): Boolean {
        val settings = SettingsStore(activity)
        // The build's version code must match the top release's code. Otherwise the prompt never
        // fires or shows older notes.
        if (settings.seenVersionCode >= BuildConfig.VERSION_CODE) return false
        // Falls back to the newest release if no entry has the build's code.
        val shown = releases.firstOrNull { it.code == BuildConfig.VERSION_CODE } ?: latest()
        // The code is saved before the dialog appears, so dismissing it or losing the activity
        // still counts as seen. Example: seen 17 and build 18 show 1.4.13 and store 18, and the
        // next call returns false.
        settings.seenVersionCode = BuildConfig.VERSION_CODE
        AlertDialog.Builder(activity)
            .setTitle("识办 ${shown.name}")
            .setMessage(notes(shown))
            .setNegativeButton("更新记录") { _, _ ->
                activity.startActivity(Intent(activity, ChangelogActivity::class.java))
            }
            .setPositiveButton("知道了", null)
            .show()
        // true tells the caller that a dialog was shown on this call.
        return true
    }
}

// 打开更新记录页面。
fun Context.openChangelog() {
    // No FLAG_ACTIVITY_NEW_TASK is added, so this works from an Activity context, and
    // startActivity throws when called from a non-activity context.
    startActivity(Intent(this, ChangelogActivity::class.java))
}

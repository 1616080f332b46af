/*
 * Checks the server for the newest release, decides whether it is newer than the installed build,
 * and when the user accepts, downloads the package into the cache and hands it to the system
 * installer. check fetches and parses the latest-release JSON on the caller's thread and records
 * the check time in SettingsStore. isNewer gates whether offer is shown. The dialog's positive
 * button runs download, which fetches on an Io background thread and comes back through Io.ui for
 * status text and the install intent. Network failures reach callers as ApiException from fetch.
 */
package com.bradavex.app.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.bradavex.app.BuildConfig
import com.bradavex.app.net.ApiException
import com.bradavex.app.util.Io
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 检查更新：读识办服务上的最新版本（GET /api/app/latest），
 * 下载安装包（它给的 url，默认 /api/app/download）后交给系统安装器。
 */
object AppUpdate {
    /**
     * code is the integer release number compared with the build's version code; url is either
     * absolute or a path relative to the configured server.
     */
    data class Release(val version: String, val code: Int, val url: String, val notes: String)

    fun check(context: Context): Release {
        val settings = SettingsStore(context)
        /**
         * fetch blocks, so check must already be called off the main thread; a missing version,
         * code or url makes JSONObject throw, while a missing notes field becomes an empty string.
         */
        val json = JSONObject(String(fetch(settings.serverUrl + "/api/app/latest"), Charsets.UTF_8))
        /**
         * The stamp is written only once the body has been fetched and parsed as JSON, so a failed
         * request leaves the previous check time.
         */
        settings.updateCheckedAt = System.currentTimeMillis()
        return Release(
            json.getString("version"),
            json.getInt("code"),
            json.getString("url"),
            json.optString("notes"),
        )
    }

    /**
     * Only a strictly higher code counts: a server reporting the installed code returns false.
     */
    fun isNewer(release: Release): Boolean = release.code > BuildConfig.VERSION_CODE

    /** 弹出新版本说明；点「下载安装」后下载，进度和失败经 onStatus 报给页面。 */
    fun offer(activity: Activity, release: Release, onStatus: (String) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("识办 ${release.version}")
            .setMessage(release.notes.ifBlank { "有新版本可以安装。" })
            .setNegativeButton("以后再说", null)
            .setPositiveButton("下载安装") { _, _ -> download(activity, release, onStatus) }
            .show()
    }

    private fun download(activity: Activity, release: Release, onStatus: (String) -> Unit) {
        onStatus("正在下载…")
        // The background work holds the application context; the activity is still needed on the
        // main thread to start the installer.
        val app = activity.applicationContext
        val server = SettingsStore(app).serverUrl
        Io.run {
            try {
                // 这个目录要在 "<package>.files" 的 FileProvider 范围里。
                val dir = File(app.cacheDir, "update").apply { mkdirs() }
                val file = File(dir, "bradavex-${release.version}.apk")
                // A url starting with http is fetched as given; any other value is appended to the
                // server address, e.g. a path /x.apk is fetched from the server address followed
                // by /x.apk. The file is named by version, so downloading the same version again
                // overwrites it.
                file.writeBytes(fetch(if (release.url.startsWith("http")) release.url else server + release.url))
                // The authority must be the package name plus .files; if the provider does not
                // cover this file, getUriForFile throws and the catch below reports a failure.
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
                Io.ui {
                    onStatus("下载完成，正在打开安装")
                    // The read grant lets the installer open the content URI without access to the
                    // app's cache.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }
            } catch (e: Exception) {
                // Any failure, including the ApiException messages from fetch, is reported on the
                // main thread; an exception without a message shows a generic network error.
                Io.ui { onStatus("下载失败：${e.message ?: "网络错误"}") }
            }
        }
    }

    /**
     * Returns the whole response body and accepts only 2xx statuses.
     */
    private fun fetch(url: String): ByteArray = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 12_000
        conn.readTimeout = 60_000
        try {
            val status = conn.responseCode
            // The status is carried in the exception so callers can tell a server refusal, e.g.
            // 404, from a connection failure.
            if (status !in 200..299) throw ApiException("服务返回 HTTP $status", status)
            conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on failure, after the body has been read.
            conn.disconnect()
        }
    } catch (e: IOException) {
        // Failures while opening, connecting, timing out or reading become one message with no
        // HTTP status.
        throw ApiException("连不上识办服务，请检查地址和网络")
    }
}

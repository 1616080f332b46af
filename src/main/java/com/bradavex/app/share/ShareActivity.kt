/*
 * Handles an incoming share by collecting text and stream URIs from the intent, importing each URI
 * through Images.importUri, then passing the text and stored images to Sync.capture inside Io.run.
 * UI changes go back through Io.ui. On success it opens MainActivity, adds SettingsActivity when
 * the result needs login, shows the result message and finishes. Every path ends in finish, so the
 * activity never stays open after handling a share.
 */
package com.bradavex.app.share

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bradavex.app.data.Sync
import com.bradavex.app.databinding.ActivityShareBinding
import com.bradavex.app.ui.MainActivity
import com.bradavex.app.ui.SettingsActivity
import com.bradavex.app.util.Images
import com.bradavex.app.util.Io
import com.bradavex.app.util.toast

class ShareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Text and URIs are read up front so an empty share exits before any import work starts.
        val sharedText = readText(intent)
        val uris = collectUris(intent)
        if (sharedText.isNullOrBlank() && uris.isEmpty()) {
            toast("没有收到文字或图片")
            finish()
            return
        }
        // The application context is captured so the import and capture calls inside Io.run do not
        // hold the activity.
        val appContext = applicationContext
        Io.run {
            val images = mutableListOf<String>()
            var imageError: String? = null
            // One failing URI does not stop the rest, and only the first error message is kept:
            // with three URIs where the second fails, two images are imported.
            uris.forEach {
                try {
                    images += Images.importUri(appContext, it)
                } catch (e: Exception) {
                    if (imageError == null) imageError = e.message
                }
            }
            // Checked again because every import may have failed; the first import error is shown
            // if there is one.
            if (sharedText.isNullOrBlank() && images.isEmpty()) {
                Io.ui {
                    toast(imageError ?: "没有收到文字或图片")
                    finish()
                }
                return@run
            }
            try {
                // The user may already have left the screen, so the status update is skipped on a
                // destroyed activity.
                Io.ui { if (!isDestroyed) binding.status.text = "正在整理成待办" }
                val result = Sync.capture(appContext, sharedText, images)
                Io.ui {
                    if (isDestroyed) return@ui
                    // MainActivity is started first so that SettingsActivity, when login is
                    // needed, lands on top of it.
                    startActivity(Intent(this@ShareActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    if (result.needLogin) {
                        startActivity(Intent(this@ShareActivity, SettingsActivity::class.java))
                    }
                    toast(result.message)
                    finish()
                }
            } catch (e: Exception) {
                Io.ui {
                    toast(e.message ?: "接收分享失败")
                    finish()
                }
            }
        }
    }

    /**
     * The first extra that is present wins even if it is blank: EXTRA_TEXT of "  " with a subject
     * set yields null, because the subject is never read.
     */
    private fun readText(intent: Intent): String? {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getStringExtra(Intent.EXTRA_HTML_TEXT)
            ?: intent.getStringExtra(Intent.EXTRA_SUBJECT)
        return text?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * A multiple-send reads the URI list and any other action reads the single stream extra. Clip
     * data is consulted only when both come back empty, and distinct drops repeated URIs.
     */
    private fun collectUris(intent: Intent): List<Uri> {
        val uris = mutableListOf<Uri>()
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) uris += uriList(intent)
        else uris += uriExtra(intent).let { if (it == null) emptyList() else listOf(it) }
        if (uris.isEmpty()) {
            intent.clipData?.let { for (i in 0 until it.itemCount) it.getItemAt(i).uri?.let(uris::add) }
        }
        return uris.distinct()
    }

    @Suppress("DEPRECATION")
    private fun uriExtra(intent: Intent): Uri? = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

    @Suppress("DEPRECATION")
    private fun uriList(intent: Intent): List<Uri> =
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
}

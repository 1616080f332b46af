/*
 * Lets the user go back, pick an image from the album, or open ReviewActivity.manual to create an
 * item by hand. A picked image is imported and sent to Sync.capture inside Io.run, and the outcome
 * is reported through Io.ui.
 */
package com.bradavex.app.ui

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bradavex.app.data.Sync
import com.bradavex.app.databinding.ActivityCaptureBinding
import com.bradavex.app.util.Images
import com.bradavex.app.util.Io
import com.bradavex.app.util.toast

class CaptureActivity : AppCompatActivity() {
    /**
     * Registered as a property so the launcher exists before the activity starts; a null uri means
     * the picker was cancelled.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val appContext = applicationContext
        Io.run {
            try {
                val stored = Images.importUri(appContext, uri)
                val result = Sync.capture(appContext, null, listOf(stored))
                Io.ui {
                    toast(result.message)
                    // When login is needed the activity stays open under the account settings; on
                    // any failure it also stays open so another image can be picked.
                    if (result.needLogin) startActivity(SettingsActivity.open(this@CaptureActivity, "account"))
                    else finish()
                }
            } catch (e: Exception) {
                Io.ui { toast(e.message ?: "读取图片失败") }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { finish() }
        binding.fromAlbum.setOnClickListener { pickImage.launch("image/*") }
        binding.createDetail.setOnClickListener {
            startActivity(ReviewActivity.manual(this))
        }
    }
}

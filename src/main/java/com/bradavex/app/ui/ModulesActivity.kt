/*
 * Builds the module menu at runtime. The back button closes the screen, and each title-Intent pair
 * becomes a tappable card in b.pages that starts its Intent. Sizes are given in dp and converted
 * to pixels with the display density.
 */
package com.bradavex.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bradavex.app.R
import com.bradavex.app.databinding.ActivityModulesBinding

class ModulesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityModulesBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        // Cards appear in b.pages in the order of this list. The Intents are created once here,
        // not on each tap.
        val items = listOf(
            "录入" to Intent(this, CaptureActivity::class.java),
            "账号" to SettingsActivity.open(this, "account"),
            "服务" to SettingsActivity.open(this, "server"),
            "模型" to SettingsActivity.open(this, "model"),
            "数据" to Intent(this, DataActivity::class.java),
            "关于" to SettingsActivity.open(this, "about")
        )
        items.forEach { (title, intent) ->
            b.pages.addView(TextView(this).apply {
                text = title
                setTextColor(ContextCompat.getColor(context, R.color.ink))
                textSize = 17f
                setBackgroundResource(R.drawable.bg_card)
                // Density turns dp into px. On a 2.0 screen, 18dp padding becomes 36 px and the
                // 10dp gap becomes 20 px, and toInt drops any fraction.
                val d = resources.displayMetrics.density
                setPadding((18 * d).toInt(), (16 * d).toInt(), (18 * d).toInt(), (16 * d).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (10 * d).toInt() }
                // Each listener captures the intent taken from its own destructured pair, so a tap
                // opens the screen that matches its title.
                setOnClickListener { startActivity(intent) }
            })
        }
    }
}

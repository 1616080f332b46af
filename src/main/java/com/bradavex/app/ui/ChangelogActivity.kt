/*
 * Shows the changelog by adding two TextViews per entry of Changelog.releases to binding.entries,
 * in list order: a bold heading with the release name and a muted body from Changelog.notes.
 */
package com.bradavex.app.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bradavex.app.R
import com.bradavex.app.data.Changelog
import com.bradavex.app.databinding.ActivityChangelogBinding

class ChangelogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityChangelogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { finish() }

        // Density turns dp into pixels: at 2.0, the heading's 18dp top padding becomes 36px and
        // its 6dp bottom padding becomes 12px.
        val dp = resources.displayMetrics.density
        for (release in Changelog.releases) {
            binding.entries.addView(TextView(this).apply {
                text = release.name
                setTextColor(ContextCompat.getColor(context, R.color.ink))
                textSize = 16f
                // Bold is drawn by the paint instead of through a typeface.
                paint.isFakeBoldText = true
                setPadding(0, (18 * dp).toInt(), 0, (6 * dp).toInt())
            })
            binding.entries.addView(TextView(this).apply {
                text = Changelog.notes(release)
                setTextColor(ContextCompat.getColor(context, R.color.muted))
                textSize = 14f
                // Adds 4dp of extra space between lines while the multiplier of 1 keeps the normal
                // line height.
                setLineSpacing(4f * dp, 1f)
                // Full width and as tall as its text.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            })
        }
    }
}

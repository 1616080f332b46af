@file:JvmName("ChangelogKt")

package com.bradavex.app.data

import android.content.Context
import android.content.Intent
import com.bradavex.app.ui.ChangelogActivity

// 打开更新记录页面。
fun Context.openChangelog() {
    // Same page the dialog's "更新记录" button opens.
    startActivity(Intent(this, ChangelogActivity::class.java))
}

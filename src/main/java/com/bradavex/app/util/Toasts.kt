/*
 * Shows a short toast, either as an extension on Context or as a plain function taking the
 * context.
 */
package com.bradavex.app.util

import android.content.Context
import android.widget.Toast

/** 在主线程弹一条短提示。 */
fun Context.toast(message: String) = toast(this, message)

// Same JVM signature as the extension above, hence the name.
@JvmName("toastWith")
fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/*
 * Copies the content behind a Uri into a new file with a random UUID name under the app's images
 * directory and returns its absolute path; a resolver that yields no stream raises IOException,
 * and both streams are closed by use.
 */
package com.bradavex.app.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID

/** 把相册、剪贴板、分享来的图片拷进应用自己的目录，后面都只认本地路径。 */
object Images {
    fun importUri(context: Context, uri: Uri): String {
        val dir = File(context.filesDir, "images").apply { mkdirs() }
        val file = File(dir, "img_${UUID.randomUUID()}.jpg")
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("读取图片失败")
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        return file.absolutePath
    }
}

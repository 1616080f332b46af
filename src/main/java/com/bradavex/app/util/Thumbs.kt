/*
 * Decodes an image file at a reduced sample size on an Io background thread and always delivers
 * the bitmap, or null, on the main thread.
 */
package com.bradavex.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** 后台按尺寸缩小解码图片，在主线程交回；文件读不了时交回 null。 */
object Thumbs {
    /** 列表和表单里的缩略图。 */
    fun load(path: String, px: Int, onLoaded: (Bitmap?) -> Unit) = decode(path, px, onLoaded)

    /** 采样到长边不小于 px 为止。 */
    fun decode(path: String, px: Int, onLoaded: (Bitmap?) -> Unit) {
        Io.run {
            val bmp = try {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                var sample = 1
                // Doubles the sample while halving the longer side would still reach px: 4000 px
                // wide with px 500 goes 2, 4, 8 and stops at 16 since 250 is under 500, decoding
                // about 500 px.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
                // A failed bounds read leaves the width at zero or below, which yields null
                // instead of a full decode.
                if (bounds.outWidth <= 0) null
                else BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            } catch (_: Exception) {
                null
            }
            Io.ui { onLoaded(bmp) }
        }
    }
}

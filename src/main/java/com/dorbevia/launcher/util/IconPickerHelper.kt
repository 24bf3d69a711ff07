package com.dorbevia.launcher.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IconPickerHelper {
    /**
     * Decode a picked image, center-crop it to a 256x256 bitmap, persist it to the app's
     * private icons directory as a PNG, and return the saved `file://` URI as a string.
     *
     * Cropping is centered: the image's shortest dimension is used as the square's side,
     * cropped symmetrically from the longest dimension.
     */
    suspend fun importGalleryImage(context: Context, source: Uri, nodeId: Long): String =
        withContext(Dispatchers.IO) {
            val input = context.contentResolver.openInputStream(source)
                ?: throw IllegalArgumentException("Cannot open picked image")
            val raw = input.use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalArgumentException("Picked file is not a decodable image")

            val side = min(raw.width, raw.height)
            // For a 400x300 image, side is 300, xOffset is 50 and yOffset is 0.
            val xOffset = (raw.width - side) / 2
            val yOffset = (raw.height - side) / 2

            val cropped = Bitmap.createBitmap(raw, xOffset, yOffset, side, side)
            val scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true)
            // createBitmap returns the source itself when the crop covers the whole image, and
            // createScaledBitmap returns its input when it is already 256x256, so identity checks
            // keep a bitmap still in use from being recycled.
            if (scaled !== cropped) cropped.recycle()
            if (raw !== cropped) raw.recycle()

            val dir = File(context.filesDir, "icons").apply { mkdirs() }
            // The timestamp gives each import of the same node its own file name.
            val out = File(dir, "node_${nodeId}_${System.currentTimeMillis()}.png")
            out.outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
            scaled.recycle()
            Uri.fromFile(out).toString()
        }

    /**
     * Load the bitmap for a node's custom icon, whether it was stored as a content URI
     * or a file:// URI. Returns null if the URI can't be resolved.
     */
    suspend fun loadIconBitmap(context: Context, customIconUri: String?): Bitmap? =
        withContext(Dispatchers.IO) {
            if (customIconUri.isNullOrBlank()) return@withContext null
            try {
                val uri = Uri.parse(customIconUri)
                context.contentResolver.openInputStream(uri)?.use {
                    // Returns only on a successful decode; otherwise it falls through to the
                    // file-path attempt.
                    BitmapFactory.decodeStream(it)?.let { bmp -> return@withContext bmp }
                }
                // Fall back to reading the URI's path directly from disk
                uri.path?.let { p ->
                    val f = File(p)
                    if (f.exists()) return@withContext BitmapFactory.decodeFile(f.absolutePath)
                }
                null
            } catch (_: Exception) {
                null
            }
        }
}

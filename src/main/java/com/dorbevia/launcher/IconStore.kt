package com.dorbevia.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/**
 * Stores custom icon images as PNGs in the app's private files directory and
 * returns the file path.
 */
object IconStore {

    /**
     * mkdirs runs on every call, so the directory exists before any write.
     */
    fun dir(context: Context): File =
        File(context.filesDir, "icons").apply { mkdirs() }

    /** Save a center-cropped square copy of the picked image. Returns the path or null on failure. */
    fun saveCenterCropPng(context: Context, source: Uri, destName: String, sizePx: Int = 192): String? {
        return try {
            val input = context.contentResolver.openInputStream(source) ?: return null
            // The whole image is read into memory before decoding.
            val bytes = input.use { it.readBytes() }
            val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // The crop keeps the largest centered square. For example, 400x300 gives side 300,
            // x=50, y=0.
            val side = min(original.width, original.height)
            val x = (original.width - side) / 2
            val y = (original.height - side) / 2
            val cropped = Bitmap.createBitmap(original, x, y, side, side)
            val scaled = Bitmap.createScaledBitmap(cropped, sizePx, sizePx, true)
            // Reusing a destName overwrites the earlier PNG.
            val out = File(dir(context), "$destName.png")
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
            out.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    fun load(path: String?): Bitmap? {
        // A null or blank path returns null without touching the disk.
        if (path.isNullOrBlank()) return null
        return try { BitmapFactory.decodeFile(path) } catch (e: Exception) { null }
    }

    fun delete(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        return try { File(path).delete() } catch (e: Exception) { false }
    }
}

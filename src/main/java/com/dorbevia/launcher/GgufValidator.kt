package com.dorbevia.launcher

import android.content.Context
import android.net.Uri
import kotlin.text.Charsets

/**
 * Minimal GGUF header check: the first 4 bytes of every valid GGUF file spell
 * "GGUF". This is just a sanity check the user can run after picking a file,
 * not a full header parse.
 */
object GgufValidator {

    data class Result(val ok: Boolean, val message: String, val sizeBytes: Long)

    fun validate(context: Context, uri: Uri): Result {
        return try {
            val resolver = context.contentResolver
            val input = resolver.openInputStream(uri)
                ?: return Result(false, "Could not open file.", 0)
            input.use { stream ->
                val magic = ByteArray(4)
                var total = 0
                // A single read may return fewer than 4 bytes, so keep reading until the magic is
                // filled or the stream ends.
                while (total < 4) {
                    val read = stream.read(magic, total, 4 - total)
                    if (read < 0) break
                    total += read
                }
                if (total < 4) {
                    return Result(false, "File too small to be GGUF (need 4 bytes).", 0)
                }
                val tag = String(magic, Charsets.US_ASCII)
                // Drain the rest to get the size without buffering the whole file.
                var size = 4L
                val drain = ByteArray(8192)
                while (true) {
                    val n = stream.read(drain)
                    if (n < 0) break
                    size += n
                }
                // The size counts every byte, including the 4 magic bytes, and is reported even
                // when the tag does not match.
                return if (tag == "GGUF") {
                    Result(true, "Valid GGUF file (${size} bytes).", size)
                } else {
                    // Bytes outside printable ASCII (32..126) show as '?', so the message never
                    // carries control characters.
                    val printable = tag.map { if (it.code in 32..126) it else '?' }.joinToString("")
                    Result(false, "Not a GGUF file: magic was '$printable'.", size)
                }
            }
        } catch (e: Exception) {
            // Any exception gives a failed result with size 0.
            Result(false, "Read failed: ${e.message ?: e.javaClass.simpleName}", 0)
        }
    }
}

package com.dorbevia.launcher.ai

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets you point the app at *your own* LLM weights.
 *
 * The manager enumerates `*.gguf` files under the app's private models dir,
 * a public `Download/models` folder, `Download` and the Termux home, and
 * reads their GGUF headers.
 */
class LocalWeightsManager(private val context: Context) {

    /** What we found on disk. */
    data class ModelInfo(
        val name: String,
        val path: String,
        val bytes: Long,
        val ggufVersion: Int,             // 0 = no readable GGUF header
        val valid: Boolean,
    )

    /** A pluggable inference backend. */
    interface InferenceBackend {
        suspend fun generate(prompt: String): String
    }

    /** Roots we scan, in priority order. */
    fun searchRoots(): List<File> = listOf(
        File(context.filesDir, "models"),
        File("/sdcard/Download/models"),
        File("/sdcard/Download"),
        File("/data/data/com.termux/files/home/models"),
        File("/data/data/com.termux/files/home"),
    )

    /** Active inference backend, if one has been set. */
    var localBackend: InferenceBackend? = null

    /** API endpoint for HTTP deployments. */
    var apiEndpoint: String? = null

    /** API key for the HTTP endpoint. */
    var apiKey: String? = null

    suspend fun listModels(): List<ModelInfo> = withContext(Dispatchers.IO) {
        val found = mutableListOf<ModelInfo>()
        for (root in searchRoots()) {
            // Missing or unreadable roots are skipped quietly.
            if (!root.exists() || !root.canRead()) continue
            found += root.walkTopDown()
                .maxDepth(3)
                .filter { it.isFile && it.extension.lowercase() == "gguf" }
                .map { inspect(it) }
        }
        // The result is ordered by file name across all roots.
        found.sortedBy { it.name }
    }

    suspend fun deleteWeights(path: String): Boolean = withContext(Dispatchers.IO) {
        // A missing, undeletable or access-denied file all come back as false.
        runCatching { File(path).delete() }.getOrDefault(false)
    }

    /** Header sanity check – GGUF files start with `GGUF` magic. */
    private fun inspect(f: File): ModelInfo = try {
        RandomAccessFile(f, "r").use { raf ->
            val ch: FileChannel = raf.channel
            val size = ch.size()
            // Under 8 bytes there is no room for magic plus version, so the file is reported
            // invalid without mapping.
            if (size < 8) {
                ModelInfo(f.name, f.absolutePath, size, ggufVersion = 0, valid = false)
            } else {
                // Maps at most 64 bytes, but only the first 8 are read: 4 magic bytes, then the
                // 4-byte version.
                val buf: MappedByteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, minOf(size, 64))
                // The version is read as a little-endian 32-bit int, as GGUF stores it.
                buf.order(ByteOrder.LITTLE_ENDIAN)
                val magic = ByteArray(4).also { buf.get(it) }.decodeToString()
                if (magic == "GGUF") {
                    val version = buf.getInt()
                    ModelInfo(f.name, f.absolutePath, size, version, valid = true)
                } else {
                    ModelInfo(f.name, f.absolutePath, size, 0, valid = false)
                }
            }
        }
    } catch (e: Exception) {
        Log.w("LocalWeights", "inspect failed for ${f.absolutePath}", e)
        // Any failure still yields an invalid entry instead of dropping the file; File.length()
        // gives 0 if the size can't be read.
        ModelInfo(f.name, f.absolutePath, f.length(), 0, valid = false)
    }
}

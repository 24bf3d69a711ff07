package com.dorbevia.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.dorbevia.launcher.data.ShortcutRepository
import com.dorbevia.launcher.model.ShortcutNode

/**
 * Simple dock helper: pins shortcuts by placing them in a reserved cluster ("dock").
 * Also seeds defaults when the dock is empty.
 */
object DockManager {

    fun dockNodes(all: List<ShortcutNode>): List<ShortcutNode> =
        all.filter { it.clusterId == "dock" }.sortedBy { it.id }

    suspend fun ensureDefaults(pm: PackageManager, repo: ShortcutRepository) {
        val existing = repo.getAll()
        // Defaults are seeded only while no node is in the dock, so emptying the dock brings them
        // back on the next call.
        if (existing.any { it.clusterId == "dock" }) return

        // First installed browser from the candidate list, if any
        val browserPkg = listOf("com.android.chrome", "org.mozilla.firefox", "com.brave.browser")
            .firstOrNull { pkg -> runCatching { pm.getPackageInfo(pkg, 0); true }.getOrDefault(false) }

        val defaults = listOfNotNull(
            // Phone
            ShortcutNode(type = "WEB", label = "Phone", url = "tel:", clusterId = "dock"),
            // Messages
            ShortcutNode(type = "WEB", label = "Messages", url = "sms:", clusterId = "dock"),
            // Chrome or fallback
            if (browserPkg != null)
                ShortcutNode(type = "APP", label = "Chrome", packageName = browserPkg, clusterId = "dock")
            else
                ShortcutNode(type = "WEB", label = "Browser", url = "https://www.google.com", clusterId = "dock")
        )

        defaults.forEach { n -> repo.save(n) }
    }

    /**
     * Returns null on success, otherwise a message for the user; launch failures are caught rather
     * than thrown.
     */
    fun launch(context: Context, node: ShortcutNode): String? = try {
        when {
            // An APP node with no packageName falls through to the url branches.
            node.type == "APP" && node.packageName != null -> {
                val intent = context.packageManager.getLaunchIntentForPackage(node.packageName)
                    ?: return "App not installed"
                // Needed when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                null
            }
            node.url?.startsWith("tel:") == true || node.url?.startsWith("sms:") == true -> {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(node.url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                null
            }
            node.url != null -> {
                val uri = Uri.parse(node.url)
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                null
            }
            else -> "Nothing to open"
        }
    } catch (e: Exception) {
        e.message ?: "Cannot open"
    }
}

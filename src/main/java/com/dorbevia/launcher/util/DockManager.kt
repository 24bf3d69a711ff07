/*
 * Keeps a dock of shortcuts, marked by clusterId equal to DOCK_KEY, and opens them. dockNodes
 * picks dock entries out of a full list, ensureDefaults seeds three entries through the repository
 * when the dock is empty, and launch turns a node into an activity start, returning null on
 * success or a message otherwise.
 */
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

    /**
     * Sorting by id gives one fixed order whatever the order of the input list.
     */
    fun dockNodes(all: List<ShortcutNode>): List<ShortcutNode> =
        all.filter { it.clusterId == ShortcutNode.DOCK_KEY }.sortedBy { it.id }

    suspend fun ensureDefaults(pm: PackageManager, repo: ShortcutRepository) {
        val existing = repo.getAll()
        // One existing dock entry is enough to skip seeding, so defaults never fill out a partial
        // dock.
        if (existing.any { it.clusterId == ShortcutNode.DOCK_KEY }) return

        // First installed browser from the candidate list, if any
        val browserPkg = listOf("com.android.chrome", "org.mozilla.firefox", "com.brave.browser")
            .firstOrNull { pkg -> runCatching { pm.getPackageInfo(pkg, 0); true }.getOrDefault(false) }

        // All three entries are non-null, so three nodes are always seeded.
        val defaults = listOfNotNull(
            // Phone
            ShortcutNode(type = ShortcutNode.TYPE_WEB, label = "Phone", url = "tel:", clusterId = ShortcutNode.DOCK_KEY),
            // Messages
            ShortcutNode(type = ShortcutNode.TYPE_WEB, label = "Messages", url = "sms:", clusterId = ShortcutNode.DOCK_KEY),
            // Chrome or fallback
            if (browserPkg != null)
                ShortcutNode(type = ShortcutNode.TYPE_APP, label = "Chrome", packageName = browserPkg, clusterId = ShortcutNode.DOCK_KEY)
            else
                ShortcutNode(type = ShortcutNode.TYPE_WEB, label = "Browser", url = "https://www.google.com", clusterId = ShortcutNode.DOCK_KEY)
        )

        defaults.forEach { n -> repo.save(n) }
    }

    /**
     * Any Exception, such as no activity handling the intent, becomes the returned message.
     */
    fun launch(context: Context, node: ShortcutNode): String? = try {
        when {
            // An app node without packageName falls through to the url branches.
            node.type == ShortcutNode.TYPE_APP && node.packageName != null -> {
                val intent = context.packageManager.getLaunchIntentForPackage(node.packageName)
                    ?: return "App not installed"
                // NEW_TASK lets the start work when context is not an Activity.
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

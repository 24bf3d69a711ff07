/*
 * Shows a read-only info dialog for either a dock item or a deck item, built from repository
 * lookups and shown on the UI thread.
 */
package com.dorbevia.launcher

import android.app.AlertDialog

suspend fun MainActivity.showItemInfo(dockId: Long?, id: Long?) {
    // A dock id with no deck id selects the dock dialog; if both ids are given, the deck item
    // wins.
    if (dockId != null && id == null) {
        val items = repo.dockAll()
        // Finds the dock entry by scanning all dock items; an unknown id shows nothing.
        val entity = items.firstOrNull { it.id == dockId } ?: return
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(entity.title)
                .setMessage(
                    "Dock item\n" +
                        "Type: ${entity.kind}\n" +
                        "Package: ${entity.packageName ?: "-"}\n" +
                        "URL: ${entity.url ?: "-"}"
                )
                .setPositiveButton("OK", null)
                .show()
        }
        return
    }
    if (id == null) return
    val e = repo.deckById(id) ?: return
    // Counts direct children only, by scanning every deck item for this parent id.
    val kids = repo.allDeck().count { it.parentId == id }
    runOnUiThread {
        AlertDialog.Builder(this)
            .setTitle(e.title)
            .setMessage(
                "Type: ${e.kind}\n" +
                    "Category: ${e.category}\n" +
                    "Package: ${e.packageName ?: "-"}\n" +
                    "URL: ${e.url ?: "-"}\n" +
                    "File: ${e.fileUri?.take(80) ?: "-"}\n" +
                    "Children: $kids\n" +
                    "Custom icon: ${if (e.customIconPath != null) "yes" else "standard"}"
            )
            .setPositiveButton("OK", null)
            .show()
    }
}

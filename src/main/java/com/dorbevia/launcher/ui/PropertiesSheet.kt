/*
 * Shows two list dialogs of actions, one for a ShortcutNode and one for empty homescreen space,
 * and reports the chosen entry to a caller-supplied callback as an enum value. The node menu
 * builds its labels at call time and adds the dock and folder-target entries conditionally. It
 * maps the tapped label back to a NodeAction by its text. The void menu uses a fixed array whose
 * positions index straight into VoidAction, so the array and the enum must stay in the same order.
 */
package com.dorbevia.launcher.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.dorbevia.launcher.model.ShortcutNode

object PropertiesSheet {

    /** Actions relevant to a node (folder or app). */
    enum class NodeAction {
        RENAME,
        CHANGE_ICON,
        REVERT_ICON,
        ADD_FOLDER,
        ADD_APP,
        ADD_LINK,
        ADD_FILE,
        ADD_WIDGET,
        ADD_TO_DOCK,
        OPEN_TARGET,
        ARRANGE,
        INFO,
        DELETE
    }

    /** Actions relevant to empty homescreen space; order matches the menu entries. */
    enum class VoidAction {
        ADD_FOLDER,
        ADD_APP,
        ADD_LINK,
        ADD_FILE,
        ADD_WIDGET,
        ARRANGE
    }

    /**
     * Because some entries are conditional, positions shift from node to node, which is why the
     * click handler matches on label text rather than on index.
     */
    fun showForNode(context: Context, node: ShortcutNode, onAction: (NodeAction) -> Unit) {
        val items = mutableListOf<CharSequence>()
        val isFolder = node.isFolder

        // Core
        items.add("Rename ${if (isFolder) "folder" else "item"}")
        items.add("Add / change icon image…")
        items.add("Revert to default icon")

        // Universal add (both folders and apps permit this)
        items.add("Add folder inside")
        items.add("Add app shortcut…")
        items.add("Add web link…")
        items.add("Add file…")
        items.add("Add widget…")

        // Dock
        items.add(if (node.isDocked) "Remove from dock" else "Pin to dock")

        // Folder-specific
        if (isFolder && (node.packageName != null || node.url != null)) {
            items.add("Open folder target")
        }

        // Utility
        items.add("Auto-arrange branches")
        items.add("Info")
        items.add("Delete")

        AlertDialog.Builder(context)
            .setTitle("Properties — ${node.label}")
            .setItems(items.toTypedArray()) { _, which ->
                val label = items[which]
                // Each label must keep a distinct prefix; a renamed menu string that matches no
                // branch falls through to else and is reported as DELETE.
                val action = when {
                    label.startsWith("Rename") -> NodeAction.RENAME
                    label.startsWith("Add / change") -> NodeAction.CHANGE_ICON
                    label.startsWith("Revert") -> NodeAction.REVERT_ICON
                    label.startsWith("Add folder") -> NodeAction.ADD_FOLDER
                    label.startsWith("Add app") -> NodeAction.ADD_APP
                    label.startsWith("Add web") -> NodeAction.ADD_LINK
                    label.startsWith("Add file") -> NodeAction.ADD_FILE
                    label.startsWith("Add widget") -> NodeAction.ADD_WIDGET
                    // Both "Pin to dock" and "Remove from dock" map to ADD_TO_DOCK, so the action
                    // alone does not say which of the two was shown.
                    label.contains("dock", ignoreCase = true) -> NodeAction.ADD_TO_DOCK
                    label.startsWith("Open folder target") -> NodeAction.OPEN_TARGET
                    label.startsWith("Auto-arrange") -> NodeAction.ARRANGE
                    label.startsWith("Info") -> NodeAction.INFO
                    else -> NodeAction.DELETE
                }
                onAction(action)
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Menu for empty homescreen space. */
    fun showForVoid(context: Context, onAction: (VoidAction) -> Unit) {
        val items = arrayOf(
            "Add folder here",
            "Add app shortcut here…",
            "Add web link here…",
            "Add file here…",
            "Add widget here…",
            "Auto-arrange branches"
        )
        AlertDialog.Builder(context)
            .setTitle("Homescreen — add")
            .setItems(items) { _, which ->
                onAction(VoidAction.values()[which])
            }
            .setNegativeButton("Close", null)
            .show()
    }
}

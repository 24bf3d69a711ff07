package com.dorbevia.launcher.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A shortcut to an app, a web link, or a folder. Nodes are grouped
 * by [clusterId].
 */
@Entity(tableName = "shortcuts")
data class ShortcutNode(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,
    val type: String = TYPE_APP,        // APP | WEB | FOLDER
    val packageName: String? = null,
    val activityName: String? = null,
    val url: String? = null,
    val clusterId: String = ROOT_PARENT,
    val x: Float = 0f,
    val y: Float = 0f,
    val customIconUri: String? = null
) {
    /**
     * The older type string "CLUSTER" also counts as a folder.
     */
    val isFolder get() = type == TYPE_FOLDER || type == "CLUSTER"
    /** True when the node is pinned to the dock. */
    val isDocked get() = clusterId == DOCK_KEY
    companion object {
        const val TYPE_APP = "APP"
        const val TYPE_WEB = "WEB"
        const val TYPE_FOLDER = "FOLDER"
        /**
         * Default clusterId, so a node created without one sits at the root.
         */
        const val ROOT_PARENT = "root"
        /** clusterId for nodes pinned to the dock. */
        const val DOCK_KEY = "dock"
        /** clusterId for Home-screen icons. */
        const val HOME_KEY = "home"
        /** A folder's children are grouped under this key. */
        fun folderKey(folder: ShortcutNode) = "folder_${folder.id}"
    }
}

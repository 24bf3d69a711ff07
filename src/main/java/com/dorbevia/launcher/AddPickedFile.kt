package com.dorbevia.launcher

import android.net.Uri
import com.dorbevia.launcher.model.Capability

/**
 * The display name is read before the gate so the prompt can show it.
 */
internal suspend fun MainActivity.addPickedFile(uri: Uri) {
        // Binding a file to a deck tile goes through the filesystem
        // permission gate first; the tile is stored only when allowed.
        val name = FileHelper.displayName(this, uri)
        PermissionGate.checkAndRun(
            this, Capability.FILESYSTEM,
            actionLabel = "Add file: $name",
            onAllow = { pickFilePermissionCallback(name, uri) },
        )
    }

/*
 * Routes a tapped deck tile: folders open in place, the browse tool opens the file picker, and the
 * flashlight first asks for CAMERA; anything else goes to the repository, with a toast if it
 * fails.
 */
package com.dorbevia.launcher

import android.Manifest
import android.widget.Toast

internal suspend fun MainActivity.tapItem(item: DeckItemEntity) {
    if (item.kind == "FOLDER") {
        showFolder(item); return
    }
    // Special: "Browse files" launches the picker; flashlight needs CAMERA.
    if (item.url == "tool:browse") {
        browsePicker.launch(arrayOf("*/*")); return
    }
    // Without CAMERA, the tile is kept in pendingFlashlightDeck and the permission is requested
    // instead of launching.
    if (item.url == "tool:flashlight" && !hasCameraPermission()) {
        pendingFlashlightDeck = item
        cameraPermLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    val ok = repo.launchItem(item)
    if (!ok) Toast.makeText(this, "Cannot open ${item.title}", Toast.LENGTH_SHORT).show()
}

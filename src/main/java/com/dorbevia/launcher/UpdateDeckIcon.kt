/*
 * Sets a custom deck icon by saving the picked image as a center-cropped PNG named after the tile
 * id, then storing that path.
 */
package com.dorbevia.launcher

import android.net.Uri
import android.widget.Toast

internal suspend fun MainActivity.updateDeckIcon(uri: Uri, id: Long) {
        val path = IconStore.saveCenterCropPng(this, uri, "deck_$id")
        // A null path means the image could not be read, so the tile is left unchanged.
        if (path == null) { Toast.makeText(this, "Could not read image.", Toast.LENGTH_SHORT).show(); return }
        // If the tile no longer exists, the saved PNG stays and no toast is shown.
        val e = repo.deckById(id) ?: return
        repo.upsertDeck(e.copy(customIconPath = path))
        Toast.makeText(this, "Icon updated.", Toast.LENGTH_SHORT).show()
        refreshDeck()
    }

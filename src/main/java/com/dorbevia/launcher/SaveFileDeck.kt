/*
 * Stores a picked file as a new FILE_URI deck tile under pendingFileCategory, then refreshes the
 * deck.
 */
package com.dorbevia.launcher

import android.net.Uri

internal suspend fun MainActivity.saveFileDeck(name: String, uri: Uri) {
    repo.upsertDeck(
        DeckItemEntity(
            category = pendingFileCategory.name,
            title = name.take(24),
            kind = "FILE_URI",
            fileUri = uri.toString(),
            sortOrder = 999
        )
    )
    refreshDeck()
}

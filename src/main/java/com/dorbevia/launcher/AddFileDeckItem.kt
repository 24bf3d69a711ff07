/*
 * Saves a file URI as a FILE_URI item in the FILES category, then refreshes the deck.
 */
package com.dorbevia.launcher

import android.net.Uri

suspend fun MainActivity.addFileDeckItem(
    name: String,
    uri: Uri
) {
    repo.upsertDeck(DeckItemEntity(kind = "FILE_URI", category = "FILES", title = name.take(24), fileUri = uri.toString(), sortOrder = 999))
    refreshDeck()
}

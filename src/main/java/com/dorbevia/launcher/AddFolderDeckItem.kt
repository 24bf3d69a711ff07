/*
 * Adds a FOLDER item to the current sheet category under the given parent, then refreshes the
 * deck.
 */
package com.dorbevia.launcher

suspend fun MainActivity.addFolderDeckItem(name: String, parentId: Long?) {
    repo.upsertDeck(
        DeckItemEntity(
            category = sheetCategory.name,
            title = name.take(24),
            kind = "FOLDER",
            parentId = parentId,
            sortOrder = 999
        )
    )
    refreshDeck()
}

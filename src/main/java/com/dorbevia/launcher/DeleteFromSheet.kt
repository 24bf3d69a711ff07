/*
 * Deletes a deck item with its custom icon, then a dock entry; each branch redraws only its own
 * view.
 */
package com.dorbevia.launcher

internal suspend fun MainActivity.deleteFromSheet(id: Long?, dockId: Long?) {
    id?.let {
        repo.deckById(it)?.let { e -> IconStore.delete(e.customIconPath) }
        repo.deleteDeck(it)
        refreshDeck()
    }
    if (dockId != null) { repo.deleteDock(dockId); renderDock() }
}

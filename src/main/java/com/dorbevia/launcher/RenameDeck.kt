/*
 * Renames a deck tile, cutting the title to 24 characters, then refreshes.
 */
package com.dorbevia.launcher

internal suspend fun MainActivity.renameDeck(id: Long, name: String) {
    val e = repo.deckById(id) ?: return
    repo.upsertDeck(e.copy(title = name.take(24)))
    refreshDeck()
}

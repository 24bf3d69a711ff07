/*
 * Adds a LINK deck item, whose URL may be null, under the given category and parent, then
 * refreshes the deck.
 */
package com.dorbevia.launcher

suspend fun MainActivity.addLinkDeckItem(
    cat: Category,
    title: String,
    url: String?,
    parentId: Long?
) {
    repo.upsertDeck(
        DeckItemEntity(
            category = cat.name,
            title = title.take(24),
            kind = "LINK",
            url = url,
            parentId = parentId,
            sortOrder = 999
        )
    )
    refreshDeck()
}

/*
 * Saves an app as an APP deck item in the given category and parent, then refreshes the deck.
 */
package com.dorbevia.launcher

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

suspend fun MainActivity.addAppDeckItem(
    cat: Category,
    ri: ResolveInfo,
    pm: PackageManager,
    parentId: Long?
) {
    // Falls back to the package name if the label is null.
    val label = ri.loadLabel(pm)?.toString() ?: ri.activityInfo.packageName
    repo.upsertDeck(
        DeckItemEntity(
            category = cat.name,
            title = label.take(24),
            kind = "APP",
            packageName = ri.activityInfo.packageName,
            parentId = parentId,
            sortOrder = 999
        )
    )
    refreshDeck()
}

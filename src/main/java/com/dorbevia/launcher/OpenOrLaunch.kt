/*
 * Shows a folder or launches the item at index which.
 */
package com.dorbevia.launcher

internal suspend fun MainActivity.openOrLaunch(kids: List<DeckItemEntity>, which: Int) {
    val k = kids[which]
    if (k.kind == "FOLDER") showFolder(k) else repo.launchItem(k)
}

/*
 * Shows the add-app dialog on the UI thread; an id missing from repo becomes null.
 */
package com.dorbevia.launcher

private suspend fun MainActivity.addAppFromSheet(id: Long?) {
    val e = id?.let { repo.deckById(it) }
    runOnUiThread { dialogAddApp(sheetCategory, e?.id) }
}

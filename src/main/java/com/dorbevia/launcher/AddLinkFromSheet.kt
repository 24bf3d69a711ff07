/*
 * Shows the add-link dialog on the UI thread; an id missing from repo becomes null.
 */
package com.dorbevia.launcher

private suspend fun MainActivity.addLinkFromSheet(id: Long?) {
    val e = id?.let { repo.deckById(it) }
    runOnUiThread { dialogAddLink(sheetCategory, e?.id) }
}

/*
 * Enumerates six item kinds, from apps and links to folders, tools and widgets.
 */
package com.dorbevia.launcher

enum class ItemKind {
    APP,
    LINK,
    FILE_URI,
    FOLDER,
    TOOL,
    WIDGET
}

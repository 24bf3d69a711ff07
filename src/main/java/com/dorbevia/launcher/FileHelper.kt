package com.dorbevia.launcher

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns

/** Helpers for dealing with content URIs. */
object FileHelper {
    /**
     * Uses DISPLAY_NAME when available, otherwise the URI's last path segment, and "file" when
     * even that is null.
     */
    fun displayName(context: Context, uri: Uri): String {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // idx is -1 when the provider lacks DISPLAY_NAME, and an empty cursor also falls
                // back.
                if (c.moveToFirst() && idx >= 0) c.getString(idx) else uri.lastPathSegment
            } ?: uri.lastPathSegment ?: "file"
        } catch (e: Exception) {
            uri.lastPathSegment ?: "file"
        }
    }

    /** Create a new folder as a child under a tree-picked parent directory. Returns its Uri, or null on failure. */
    fun createFolderViaTree(context: Context, treeUri: Uri, name: String): Uri? {
        // Any exception from the provider, such as an unwritable tree, is turned into null. The
        // folder is created under the tree's root document, since a tree Uri names no document.
        return try {
            DocumentsContract.createDocument(
                context.contentResolver,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)),
                DocumentsContract.Document.MIME_TYPE_DIR, name
            )
        } catch (e: Exception) {
            null
        }
    }
}

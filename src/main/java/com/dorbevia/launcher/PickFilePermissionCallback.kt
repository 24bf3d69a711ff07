/*
 * Runs when the filesystem gate allows a picked file, starting the suspending save in the
 * activity's lifecycle scope.
 */
package com.dorbevia.launcher

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal fun MainActivity.pickFilePermissionCallback(name: String, uri: Uri) {
        lifecycleScope.launch { saveFileDeck(name, uri) }
    }

/*
 * After a camera permission result, retries any pending flashlight deck and dock launches.
 */
package com.dorbevia.launcher

suspend fun MainActivity.onCameraPermissionResult() {
    pendingFlashlightDeck?.let { repo.launchItem(it) }
    pendingFlashlightDock?.let { tryLaunchDock(it) }
}

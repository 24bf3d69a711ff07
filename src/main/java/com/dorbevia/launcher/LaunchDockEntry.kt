/*
 * Launches a dock entry by handing it straight to tryLaunchDock.
 */
package com.dorbevia.launcher

internal suspend fun MainActivity.launchDockEntry(d: DockEntity) {
        tryLaunchDock(d)
    }

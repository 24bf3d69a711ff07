/*
 * Orders resolved activities by label text, case-sensitively.
 */
package com.dorbevia.launcher

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

class AppLabelComparator(private val pm: PackageManager) : Comparator<ResolveInfo> {
    /**
     * A null label counts as empty, so it sorts before any other.
     */
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int =
        (a.loadLabel(pm)?.toString() ?: "").compareTo(b.loadLabel(pm)?.toString() ?: "")
}

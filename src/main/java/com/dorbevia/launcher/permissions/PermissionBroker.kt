/*
 * Gates assistant capabilities behind a user prompt and keeps only permanent grants in private
 * SharedPreferences. request checks the stored decision first and otherwise suspends in showDialog
 * until a button is pressed. Only ALLOW_ALWAYS is then written back; ALLOW_ONCE and DENIED leave
 * storage untouched. revoke and revokeAll delete stored entries, so the next request prompts
 * again.
 */
package com.dorbevia.launcher.permissions

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.WindowManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorbevia.launcher.model.Capability
import com.dorbevia.launcher.model.PermissionDecision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class PermissionBroker(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ai_permission_prefs", Context.MODE_PRIVATE)

    /**
     * A missing entry, or a string that matches no PermissionDecision constant, falls back to
     * DENIED.
     */
    fun storedDecision(cap: Capability): PermissionDecision {
        val raw = prefs.getString(key(cap), null)
        return raw?.let { runCatching { PermissionDecision.valueOf(it) }.getOrNull() } ?: PermissionDecision.DENIED
    }

    /**
     * Runs on the main thread because the dialog is created and shown there; returns true only for
     * an allow choice.
     */
    suspend fun request(activityContext: Context, capability: Capability, reason: String): Boolean = withContext(Dispatchers.Main) {
        if (storedDecision(capability) == PermissionDecision.ALLOW_ALWAYS) return@withContext true

        val decision = showDialog(activityContext, capability, reason)
        when (decision) {
            PermissionDecision.ALLOW_ALWAYS -> {
                prefs.edit().putString(key(capability), decision.name).apply()
                true
            }
            // Not persisted, so the next request for this capability shows the dialog again.
            PermissionDecision.ALLOW_ONCE -> true
            PermissionDecision.DENIED -> false
        }
    }

    fun revoke(capability: Capability) {
        prefs.edit().remove(key(capability)).apply()
    }

    fun revokeAll() {
        // Clears every key in this preferences file, not only the cap_ entries.
        prefs.edit().clear().apply()
    }

    /**
     * The dialog cannot be cancelled, so only the three buttons resume the coroutine; the isActive
     * checks skip resuming once the caller has been cancelled.
     */
    private suspend fun showDialog(ctx: Context, cap: Capability, reason: String): PermissionDecision = suspendCancellableCoroutine { cont ->
        val builder = MaterialAlertDialogBuilder(ctx)
            .setTitle("AI requests: ${cap.name}")
            .setMessage("The assistant wants to use ${cap.name.lowercase()}.\n\nReason: $reason\n\nDefault is DENIED. Choose explicitly.")
            .setCancelable(false)
            .setPositiveButton("Allow Always") { _, _ -> if (cont.isActive) cont.resume(PermissionDecision.ALLOW_ALWAYS) }
            .setNeutralButton("Allow Once") { _, _ -> if (cont.isActive) cont.resume(PermissionDecision.ALLOW_ONCE) }
            .setNegativeButton("Deny") { _, _ -> if (cont.isActive) cont.resume(PermissionDecision.DENIED) }

        val dlg = builder.create()
        // Cancelling the suspended caller closes the dialog instead of leaving it on screen.
        cont.invokeOnCancellation { runCatching { dlg.dismiss() } }

        // Outside an Activity the dialog needs an overlay window to be shown.
        runCatching {
            if (ctx !is Activity) {
                dlg.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            }
        }

        dlg.show()
    }

    /**
     * The constant's name is prefixed, so a constant X is stored under cap_X.
     */
    private fun key(cap: Capability): String = "cap_${cap.name}"
}

package com.dorbevia.launcher

import android.content.Context
import android.content.SharedPreferences
import com.dorbevia.launcher.model.Capability

/**
 * Runtime permission checker for AI agent actions.
 *
 * An action checks the relevant permission before running.
 * If set to ASK, shows a confirmation dialog.
 * If set to ALLOW_ALWAYS, runs silently.
 * If set to DENIED, shows a notice and skips the action.
 *
 * Permissions are stored in SharedPreferences and persist across sessions.
 */
object PermissionGate {

    private const val PREFS = "mindmap_ai_perms"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getMode(context: Context, perm: Capability): AiMode {
        // A missing key and a stored string that matches no AiMode constant both fall back to ASK.
        // Keys are enum constant names, so renaming a constant returns it to ASK.
        val raw = prefs(context).getString(perm.name, AiMode.ASK.name) ?: AiMode.ASK.name
        return try { AiMode.valueOf(raw) } catch (_: Exception) { AiMode.ASK }
    }

    fun setMode(context: Context, perm: Capability, mode: AiMode) {
        prefs(context).edit().putString(perm.name, mode.name).apply()
    }

    /**
     * The main gate function.
     * Call this before running any agent action.
     *
     * @param context    Activity context (needed for dialog)
     * @param perm       Which permission category this action falls under
     * @param actionLabel Human-readable description of what the agent wants to do
     * @param onAllow    Callback if user/setting grants permission
     * @param onDeny     Callback if denied (optional)
     */
    fun checkAndRun(
        context: Context,
        perm: Capability,
        actionLabel: String,
        onAllow: () -> Unit,
        onDeny: (() -> Unit)? = null
    ) {
        when (getMode(context, perm)) {
            AiMode.ALLOW_ALWAYS -> onAllow()
            AiMode.DENIED       -> {
                android.app.AlertDialog.Builder(context)
                    .setTitle("AI permission denied")
                    .setMessage("${perm.name} is set to Deny. Enable it in the dashboard to run: $actionLabel")
                    .setPositiveButton("OK") { d, _ -> d.dismiss() }
                    .show()
                // show() does not block, so onDeny runs at once, not after OK is pressed.
                onDeny?.invoke()
            }
            // Cancelling via back or an outside tap calls neither onAllow nor onDeny.
            AiMode.ASK          -> {
                android.app.AlertDialog.Builder(context)
                    .setTitle("Allow AI action?")
                    .setMessage("Agent wants: $actionLabel\nPermission: ${perm.name}")
                    .setPositiveButton("Allow once") { d, _ -> d.dismiss(); onAllow() }
                    .setNeutralButton("Allow always") { d, _ ->
                        setMode(context, perm, AiMode.ALLOW_ALWAYS)
                        // The mode is saved before onAllow runs, so a check made inside the
                        // callback already sees ALLOW_ALWAYS.
                        d.dismiss(); onAllow()
                    }
                    .setNegativeButton("Deny") { d, _ -> d.dismiss(); onDeny?.invoke() }
                    .setCancelable(true)
                    .show()
            }
        }
    }

    /** Reset all permissions to ASK */
    fun revokeAll(context: Context) {
        // Clearing every key makes getMode fall back to ASK for all permissions.
        prefs(context).edit().clear().apply()
    }
}

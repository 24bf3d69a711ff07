/*
 * Sends plain text to one of two assistant apps, or to a system share chooser. The two targeted
 * share methods check for the app with isInstalled, then send an explicit ACTION_SEND intent
 * limited to that package. They open the matching web address through openUrl when the app is
 * absent or the launch throws. Every intent carries FLAG_ACTIVITY_NEW_TASK so that a Context that
 * is not an Activity can start it.
 */
package com.dorbevia.launcher.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Handles outbound sharing to AI assistants.
 *
 * Strategy:
 * 1) Prefer installed package via explicit intent.
 * 2) Fallback to browser via ACTION_VIEW on the web interfaces.
 */
object IntentBridge {

    const val PKG_CHATGPT = "com.openai.chatgpt"
    const val PKG_GEMINI = "com.google.android.apps.bard"

    const val URL_CHATGPT = "https://chat.openai.com/"
    const val URL_GEMINI = "https://gemini.google.com/"

    fun shareToGemini(context: Context, text: String) {
        val pm = context.packageManager
        if (isInstalled(pm, PKG_GEMINI)) {
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                setPackage(PKG_GEMINI)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If launching the app fails, fall back to the web page.
            kotlin.runCatching { context.startActivity(i) }
                .onFailure { openUrl(context, URL_GEMINI) }
        } else {
            // When the package is not found, the send intent is never tried and the web page opens
            // straight away.
            openUrl(context, URL_GEMINI)
        }
    }

    fun shareToChatGpt(context: Context, text: String) {
        val pm = context.packageManager
        if (isInstalled(pm, PKG_CHATGPT)) {
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                setPackage(PKG_CHATGPT)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Same path as the Gemini method: any exception from startActivity falls back to the
            // web address.
            kotlin.runCatching { context.startActivity(i) }
                .onFailure { openUrl(context, URL_CHATGPT) }
        } else {
            openUrl(context, URL_CHATGPT)
        }
    }

    fun shareGeneric(context: Context, text: String, title: String = "Share to assistant") {
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser is a separate intent, so it needs its own NEW_TASK flag; the flag on the
        // inner intent does not cover it.
        val chooser = Intent.createChooser(i, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    fun isInstalled(pm: PackageManager, pkg: String): Boolean {
        // getPackageInfo throws when the package is unknown, and runCatching turns any throw into
        // false.
        return runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess
    }

    private fun openUrl(context: Context, url: String) {
        // No package is set, so the system picks whichever app handles this URL.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }
}

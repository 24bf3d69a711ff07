/*
 * Keeps the last uncaught crash across a restart. install must run before any crash: it wraps the
 * handler that was already installed, writes the thread name and stack trace to a private file,
 * and then passes the crash on. showIfNeeded reads that file on a later start, deletes it, and
 * shows its text in a dialog.
 */
package com.dorbevia.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import java.io.File

/**
 * Records an uncaught exception in the app's private storage and shows it once on the next start.
 */
object CrashReporter {
    private const val FILE = "last_crash.txt"

    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                File(context.filesDir, FILE).writeText("Thread: ${thread.name}\n${error.stackTraceToString()}")
            } catch (_: Exception) {}
            previous?.uncaughtException(thread, error)
        }
    }

    fun showIfNeeded(activity: Activity) {
        val file = File(activity.filesDir, FILE)
        if (!file.exists()) return
        val report = file.readText()
        // The file is deleted before the dialog appears, so the report shows on one start only.
        file.delete()
        // The message is capped at 4000 characters.
        AlertDialog.Builder(activity).setTitle("The launcher crashed last time")
            .setMessage(report.take(4000))
            .setPositiveButton("OK", null)
            .show()
    }
}

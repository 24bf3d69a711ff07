package com.dorbevia.launcher

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.dorbevia.launcher.data.AppDatabase
import com.google.android.material.button.MaterialButton
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Robolectric tests of the app; each starts on a fresh database. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @After fun closeDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Runs the main looper, letting Room's and the IO threads' work come back, until [done]. */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }

    /** One finger on [view] through [points] (screen x, y), held [holdMs] at the first. */
    fun touch(view: View, vararg points: Pair<Float, Float>, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>, at: Long) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, p.first, p.second, 0))
        send(MotionEvent.ACTION_DOWN, points[0], 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        points.drop(1).forEachIndexed { i, p -> send(MotionEvent.ACTION_MOVE, p, holdMs + 20L * (i + 1)) }
        send(MotionEvent.ACTION_UP, points.last(), holdMs + 20L * points.size)
        settle()
    }

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    /** The controller of the latest [startMain], to stop or restart it. */
    lateinit var main: ActivityController<MainActivity>

    /** MainActivity started as Android starts it, past the first-launch flow unless [firstLaunch]. */
    fun startMain(firstLaunch: Boolean = false): MainActivity {
        if (!firstLaunch) app.getSharedPreferences("mindmap_state", 0).edit().putBoolean("first_launch_done", true).commit()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = main.get()
        waitFor { io { a.repo.dockAll() }.isNotEmpty() }
        settle()
        return a
    }

    fun MainActivity.deck(cat: Category) = io { repo.deckByCategory(cat) }

    /** Clicks [action] in the properties sheet on screen. */
    fun MainActivity.sheet(action: String) {
        settle()
        val sheet = supportFragmentManager.fragments.filterIsInstance<PropertiesSheet>().last()
        val btns = sheet.requireView().findViewById<LinearLayout>(R.id.sheetBtns)
        (0 until btns.childCount).map { btns.getChildAt(it) as MaterialButton }.first { it.text == action }.performClick()
        settle()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Types [texts] into the dialog's fields in order and presses [button]. */
    fun AlertDialog.fill(vararg texts: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val root = shadowOf(this).view
        val fields = if (root is EditText) listOf(root) else (0 until (root as LinearLayout).childCount).map { root.getChildAt(it) as EditText }
        texts.forEachIndexed { i, t -> fields[i].setText(t) }
        getButton(button).performClick()
        settle()
    }

    /** Answers the activity's latest request for a result with [data]. */
    fun android.app.Activity.answer(data: Intent?, ok: Boolean = true) {
        val req = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(req.intent, if (ok) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, data)
        settle()
    }
}

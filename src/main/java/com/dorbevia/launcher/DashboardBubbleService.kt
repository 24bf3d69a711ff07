/*
 * Shows a small round "AI" button above other apps for as long as the service exists. onCreate
 * builds the view and adds it to the window manager, and onDestroy removes it, with the bubble
 * field carrying the view between the two. The service cannot be bound. Repeated start commands
 * add nothing, because the view is only added in onCreate.
 */
package com.dorbevia.launcher

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/** Floating AI bubble over other apps; a tap opens the dashboard. */
class DashboardBubbleService : Service() {
    private var bubble: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Sizes the bubble at 56 dp in pixels; at density 2.0 that is 112 px square.
        val size = (56 * resources.displayMetrics.density).toInt()
        val view = TextView(this).apply {
            text = "AI"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#1E6FA8")) }
            setOnClickListener {
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                startActivity(Intent(this@DashboardBubbleService, DashboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // An application-overlay window needs the draw-over-other-apps permission.
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        val params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        getSystemService(WindowManager::class.java).addView(view, params)
        bubble = view
    }

    override fun onDestroy() {
        // The view is removed only if onCreate got as far as storing it.
        bubble?.let { getSystemService(WindowManager::class.java).removeView(it) }
        bubble = null
        super.onDestroy()
    }
}

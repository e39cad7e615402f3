/*
 * Foreground service that shows the pet as an overlay window and turns its double taps and
 * low-battery broadcasts into plugin events. As PluginAppBridge it lets plugins show a speech
 * bubble, post notifications, vibrate, open links or apps and run Shizuku commands. onCreate sets
 * running, creates both notification channels, goes foreground, adds the overlay, registers the
 * receiver and only then starts plugins. onDestroy undoes these, stopping plugins first and
 * clearing running last.
 */
package com.zalridex.whalepet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.zalridex.whalepet.common.ShizukuOutcome
import com.zalridex.whalepet.plugin.PluginAppBridge
import com.zalridex.whalepet.plugin.PluginEntry

/**
 * 鲸鱼娘本体：前台 service + 悬浮窗。把行为事件交给插件子系统，并作为 [PluginAppBridge]
 * 为插件提供说话气泡、通知、震动、打开网页/应用的能力。
 */
class WhaleService : Service(), PluginAppBridge {

    companion object {
        private const val CHANNEL = "whale_pet"
        private const val PLUGIN_CHANNEL = "whale_plugins"
        private const val NOTIF_ID = 1
        private const val BUBBLE_MS = 4_000L

        /** service 是否在运行（供启动页切换按钮）。 */
        @Volatile
        var running = false
            /**
             * Only onCreate and onDestroy write this flag. MainActivity reads it for its label,
             * and say checks it to drop bubbles still queued after the service stopped.
             */
            private set
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var wm: WindowManager
    private lateinit var whaleParams: WindowManager.LayoutParams
    private var whale: View? = null
    private var bubble: View? = null
    private val hideBubble = Runnable { removeView(bubble); bubble = null }
    private var pluginNotifId = NOTIF_ID

    private val batteryReceiver = object : BroadcastReceiver() {
        // Every ACTION_BATTERY_LOW broadcast becomes one "batteryLow" event, with no throttling in
        // this receiver.
        override fun onReceive(context: Context, intent: Intent) = PluginEntry.onEvent(context, "batteryLow")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notif_channel_desc) }
        )
        nm.createNotificationChannel(
            NotificationChannel(PLUGIN_CHANNEL, getString(R.string.plugin_notif_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        startForeground(
            NOTIF_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.whale)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setOngoing(true)
                .build()
        )
        wm = getSystemService(WindowManager::class.java)
        showWhale()
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_LOW))
        // Plugins start only after wm and the overlay exist, so bridge calls they make at once
        // find the window state ready.
        PluginEntry.onServiceStart(this, this)
    }

    override fun onDestroy() {
        // Plugins are stopped while the bridge still works. running becomes false only after the
        // views are removed, and a say already queued on the handler then returns without adding a
        // bubble.
        PluginEntry.onServiceStop()
        unregisterReceiver(batteryReceiver)
        handler.removeCallbacks(hideBubble)
        removeView(bubble)
        removeView(whale)
        running = false
        super.onDestroy()
    }

    /**
     * FLAG_NOT_FOCUSABLE leaves key input with whatever is underneath. x is fixed at 16 dp from
     * the left edge, and y is in pixels from the top.
     */
    private fun overlayParams(y: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = (16 * resources.displayMetrics.density).toInt()
        this.y = y
    }

    private fun showWhale() {
        val view = View.inflate(this, R.layout.overlay_whale, null)
        val taps = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Unless onDown returns true, GestureDetector drops the rest of the gesture and never
            // reports the double tap.
            override fun onDown(e: MotionEvent) = true
            override fun onDoubleTap(e: MotionEvent): Boolean {
                PluginEntry.onEvent(this@WhaleService, "doubleTap")
                return true
            }
        })
        view.findViewById<View>(R.id.whale_img).setOnTouchListener { _, e -> taps.onTouchEvent(e) }
        // The whale sits 240 dp from the top; at density 2.0 that is y = 480 px.
        whaleParams = overlayParams((240 * resources.displayMetrics.density).toInt())
        // 没有悬浮窗权限时 addView 会失败：service 照常运行，只是看不到鲸鱼娘。
        runCatching { wm.addView(view, whaleParams); whale = view }
    }

    private fun removeView(view: View?) {
        if (view != null) runCatching { wm.removeView(view) }
    }

    // ---- PluginAppBridge ----

    /** 在鲸鱼娘上方显示气泡，几秒后消失；新的一句替换旧的。 */
    override fun say(text: String) {
        handler.post {
            if (!running) return@post
            // Cancelling the pending hide first stops an older timer from removing the new bubble
            // early.
            handler.removeCallbacks(hideBubble)
            removeView(bubble)
            val view = View.inflate(this, R.layout.overlay_bubble, null)
            view.findViewById<TextView>(R.id.bubble_text).text = text
            // The bubble goes 56 dp above the whale: at density 2.0, 480 - 112 = 368 px. A
            // negative result is clamped to 0 so the bubble stays on screen.
            val y = whaleParams.y - (56 * resources.displayMetrics.density).toInt()
            // When addView fails, bubble stays null. The hide timer still runs but does nothing,
            // because removeView skips null.
            bubble = runCatching { wm.addView(view, overlayParams(y.coerceAtLeast(0))); view }.getOrNull()
            handler.postDelayed(hideBubble, BUBBLE_MS)
        }
    }

    override fun notify(title: String, text: String) {
        val n = Notification.Builder(this, PLUGIN_CHANNEL)
            .setSmallIcon(R.drawable.whale)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // Pre-increment gives plugin notifications ids 2, 3, …, so they never replace the
        // foreground notification (id 1) or each other.
        getSystemService(NotificationManager::class.java).notify(++pluginNotifId, n)
    }

    override fun vibrate(ms: Long) {
        getSystemService(Vibrator::class.java)
            .vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Returns false only when no activity resolves the URL. FLAG_ACTIVITY_NEW_TASK is needed to
     * start an activity from a service context.
     */
    override fun openUrl(url: String): Boolean = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

    override fun openApp(pkg: String): Boolean {
        // A package without a launcher activity, or one not installed, yields null and so false.
        val launch = packageManager.getLaunchIntentForPackage(pkg) ?: return false
        startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    override fun shizukuStructured(args: List<String>): ShizukuOutcome =
        ShizukuOutcome.classify(ShizukuCommandClient.run(this, args))
}

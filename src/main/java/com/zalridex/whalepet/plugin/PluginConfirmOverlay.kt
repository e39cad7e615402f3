/*
 * Shows a floating window asking whether a plugin may perform one sensitive action, and reports
 * the answer through a callback. show moves itself onto the main thread, ends any pending request,
 * inflates and adds the view, and then arms a timeout. The three buttons, the timeout and dismiss
 * all end in finish, which clears the shared callback, timeout and window before answering.
 * Because of that, each request gets at most one answer.
 */
package com.zalridex.whalepet.plugin

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.zalridex.whalepet.R

/**
 * 插件敏感权能的确认悬浮窗。
 *
 * 单例：同一时刻最多一条待确认；新请求到来 → 先用 [ConfirmReason.SUPERSEDED] 结束旧的，
 * 再弹新的。15s 超时→结果为"本次拒绝"。添加悬浮窗失败时直接回调"本次拒绝"+ [ConfirmReason.UNAVAILABLE]。
 *
 * 非主线程的调用会转投主线程执行。
 */
object PluginConfirmOverlay {

    private const val TIMEOUT_MS = 15_000L

    private val handler = Handler(Looper.getMainLooper())
    private var win: View? = null
    /**
     * Non-null while a request awaits its answer; finish nulls it before invoking, so a second tap
     * or a late timeout cannot answer the same request twice.
     */
    private var callback: ((allow: Boolean, remember: Boolean, reason: ConfirmReason) -> Unit)? = null
    private var timeout: Runnable? = null

    fun show(
        context: Context,
        pluginName: String,
        actionDesc: String,
        onResult: (allow: Boolean, remember: Boolean, reason: ConfirmReason) -> Unit
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { show(context, pluginName, actionDesc, onResult) }
            return
        }

        // 新请求插队：先结束旧的（SUPERSEDED），绝不让两条待确认并存
        dismiss(ConfirmReason.SUPERSEDED)
        // Stored before the window is added so that the failure path below can clear it and answer
        // UNAVAILABLE directly instead.
        callback = onResult

        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val view = View.inflate(context, R.layout.overlay_plugin_confirm, null)
            view.findViewById<TextView>(R.id.confirm_text)
                .text = context.getString(R.string.plugin_confirm_format, pluginName, actionDesc)
            // The three buttons give (true, false, ALLOWED), (true, true, ALLOWED) and (false,
            // false, USER_DENIED); all go through finish, so the window and timeout are always
            // torn down.
            view.findViewById<Button>(R.id.confirm_allow).setOnClickListener { finish(true, false, ConfirmReason.ALLOWED) }
            view.findViewById<Button>(R.id.confirm_always).setOnClickListener { finish(true, true, ConfirmReason.ALLOWED) }
            view.findViewById<Button>(R.id.confirm_deny).setOnClickListener { finish(false, false, ConfirmReason.USER_DENIED) }

            val dm = context.resources.displayMetrics
            // Width is the screen width minus 24dp and x is 12dp, centering the window
            // horizontally: on a 1080 px screen at density 3 it is 1008 px wide with 36 px on each
            // side, and with BOTTOM gravity y lifts it 288 px.
            val params = WindowManager.LayoutParams(
                dm.widthPixels - (24 * dm.density).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                x = (12 * dm.density).toInt()
                y = (96 * dm.density).toInt()
            }
            wm.addView(view, params)
            win = view

            // Armed only after addView succeeds, so a failed show never leaves a timeout that
            // would later answer TIMEOUT.
            val r = Runnable { finish(false, false, ConfirmReason.TIMEOUT) }
            timeout = r
            handler.postDelayed(r, TIMEOUT_MS)
        } catch (_: Throwable) {
            // 添加悬浮窗失败（如无悬浮窗权限）→ 拒绝 + UNAVAILABLE
            callback = null
            onResult(false, false, ConfirmReason.UNAVAILABLE)
        }
    }

    /** 用指定原因结束当前待确认（无待确认则空操作；reason 随回调带出）。 */
    fun dismiss(reason: ConfirmReason) {
        // With nothing pending, finish is skipped, so show can call this before every request
        // without producing a spurious answer.
        if (callback != null || win != null) finish(false, false, reason)
    }

    /**
     * Captures and clears the callback and removes the timeout and window before invoking the
     * callback. A callback that calls show again therefore starts from a clean state rather than
     * having its new window torn down.
     */
    private fun finish(allow: Boolean, remember: Boolean, reason: ConfirmReason) {
        val cb = callback
        callback = null
        timeout?.let(handler::removeCallbacks)
        timeout = null
        win?.let {
            try {
                (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (_: Throwable) {}
        }
        win = null
        cb?.invoke(allow, remember, reason)
    }
}

/*
 * Ties the host service lifecycle to the plugin subsystem. Start builds a PluginHostImpl, makes it
 * current, preloads scripts and schedules appStart 1500 ms later. onEvent forwards events only
 * while a host is current. Stop clears the host, empties loaded scripts and dismisses any pending
 * confirmation.
 */
package com.zalridex.whalepet.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * 插件子系统对宿主 service 的入口；插件细节封在这里。
 *
 * 宿主创建 [PluginAppBridge] 一并注入。
 */
object PluginEntry {

    /**
     * Volatile so a host set or cleared on one thread is seen by onEvent on another.
     */
    @Volatile
    private var host: PluginHostImpl? = null
    private val handler = Handler(Looper.getMainLooper())

    fun onServiceStart(context: Context, bridge: PluginAppBridge) {
        val app = context.applicationContext
        val h = PluginHostImpl(app, bridge)
        // The delayed appStart compares against this h, so a stop or a restart within 1500 ms
        // suppresses the stale dispatch.
        host = h
        // 预加载脚本插件
        PluginManager.preloadScripts(app, h)
        // 延迟派发 appStart；期间宿主若已更换则不派发
        handler.postDelayed({ if (host === h) PluginManager.dispatch(app, h, "appStart", "{}") }, 1500)
    }

    fun onServiceStop() {
        host = null
        PluginEngine.shutdown()
        // 残留的待确认弹窗以"宿主停用"结束
        PluginConfirmOverlay.dismiss(ConfirmReason.SERVICE_STOPPED)
    }

    /** 行为事件派发：宿主未启动时为空操作。 */
    fun onEvent(context: Context, event: String, payloadJson: String = "{}") {
        val h = host ?: return
        PluginManager.dispatch(context.applicationContext, h, event, payloadJson)
    }

    fun showManager(activity: Activity) {
        PluginUi.show(activity)
    }
}

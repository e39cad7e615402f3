/*
 * Implements PluginHost by forwarding each side effect to the injected PluginAppBridge, returning
 * its Boolean results unchanged. Shizuku calls convert the bridge's structured result with
 * ShizukuResult.from. Confirmation requests go to PluginConfirmOverlay with the stored context,
 * which then owns the single pending request.
 */
package com.zalridex.whalepet.plugin

import android.content.Context

/**
 * [PluginHost] 的实现：各端口委托给 [bridge]，确认弹窗交给 [PluginConfirmOverlay]。
 */
class PluginHostImpl(
    private val appContext: Context,
    private val bridge: PluginAppBridge
) : PluginHost {
    override fun pluginSay(text: String) {
        bridge.say(text)
    }
    override fun pluginNotify(title: String, text: String) {
        bridge.notify(title, text)
    }
    override fun pluginVibrate(ms: Long) {
        bridge.vibrate(ms)
    }
    override fun pluginOpenUrl(url: String): Boolean = bridge.openUrl(url)
    override fun pluginOpenApp(pkg: String): Boolean = bridge.openApp(pkg)
    override fun pluginShizuku(args: List<String>): ShizukuResult =
        ShizukuResult.from(bridge.shizukuStructured(args))

    override fun pluginConfirm(pluginName: String, actionDesc: String, onResult: (Boolean, Boolean, ConfirmReason) -> Unit) =
        PluginConfirmOverlay.show(appContext, pluginName, actionDesc, onResult)
}

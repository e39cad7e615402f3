package com.zalridex.whalepet.plugin

/**
 * 插件运行时的"宿主提供的能力"契约：插件的副作用经由 host 暴露的这组端口完成。
 */
interface PluginHost {
    /**
     * Arguments arrive typed here, for example vibrate ms as Long, while PluginBridge receives
     * strings, so conversion happens between the two.
     */
    fun pluginSay(text: String)
    fun pluginNotify(title: String, text: String)
    fun pluginVibrate(ms: Long)
    fun pluginOpenUrl(url: String): Boolean
    fun pluginOpenApp(pkg: String): Boolean
    fun pluginShizuku(args: List<String>): ShizukuResult

    /**
     * 敏感权能确认。结果经 [onResult] 三参回调（allow / remember / reason）：
     * - allow=true, remember=false → 本次放行
     * - allow=true, remember=true  → 放行并记住
     * - allow=false → 本次拒绝（[ConfirmReason] 区分用户拒绝/超时/被新弹窗顶替/宿主停用/不可用）
     */
    fun pluginConfirm(pluginName: String, actionDesc: String, onResult: (allow: Boolean, remember: Boolean, reason: ConfirmReason) -> Unit)
}

package com.zalridex.whalepet.plugin

/**
 * 规则里的一个动作。[type] 为动作名（say/notify/vibrate/openUrl/openApp/shizuku/log），
 * 其余字段按动作取用，缺省为 null。
 */
data class PluginAction(
    val type: String,
    val text: String? = null,
    val title: String? = null,
    val url: String? = null,
    val pkg: String? = null,
    val ms: Long? = null,
    val args: List<String>? = null
)

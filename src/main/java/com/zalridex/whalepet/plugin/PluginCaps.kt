/*
 * Defines the capability ids that name each kind of plugin side effect and the subset that counts
 * as sensitive. It maps an action type to its capability, returning an empty string when the type
 * is unknown, and gives each capability a Chinese display label.
 */
package com.zalridex.whalepet.plugin

/**
 * 权能(capability)中性键：以此 id 描述副作用类型。
 */
object PluginCaps {
    const val SAY = "say"
    const val NOTIFY = "notify"
    const val VIBRATE = "vibrate"
    const val OPEN_URL = "openUrl"
    const val OPEN_APP = "openApp"
    const val SHIZUKU = "shizuku"

    /** 敏感权能。 */
    val SENSITIVE = setOf(OPEN_URL, OPEN_APP, SHIZUKU)

    /**
     * Holds all six constants above; SENSITIVE is a subset of it, so the other three (say, notify,
     * vibrate) are the non-sensitive ones.
     */
    val ALL = setOf(SAY, NOTIFY, VIBRATE, OPEN_URL, OPEN_APP, SHIZUKU)

    /** 动作类型 → 所需权能；未知动作返回空串。 */
    fun ofAction(type: String): String = when (type) {
        "say" -> SAY
        "notify" -> NOTIFY
        "vibrate" -> VIBRATE
        "openUrl" -> OPEN_URL
        "openApp" -> OPEN_APP
        "shizuku" -> SHIZUKU
        else -> ""
    }

    /** 权能的显示名；未知权能原样返回。 */
    fun label(cap: String): String = when (cap) {
        OPEN_APP -> "打开其他应用"
        OPEN_URL -> "打开网页"
        NOTIFY -> "发送通知"
        SAY -> "让鲸鱼娘说话"
        VIBRATE -> "震动"
        SHIZUKU -> "执行系统命令（Shizuku）"
        else -> cap
    }
}

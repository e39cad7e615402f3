/*
 * Builds one audit line stamped with the current local time to the second. For example, plugin
 * "a", event "call", action "X", result "ok" and an empty detail give "<time> [a] call X => ok".
 */
package com.zalridex.whalepet.plugin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 审计日志的行格式。 */
object AuditFormat {

    /** `时间 [插件] 事件 动作 => 结果 (详情)`；详情为空时省略括号。 */
    fun line(pluginId: String, event: String, action: String, result: String, detail: String): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val tail = if (detail.isEmpty()) "" else " ($detail)"
        return "$time [$pluginId] $event $action => $result$tail"
    }
}

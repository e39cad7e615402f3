/*
 * Sorts a Shizuku command's result message into success, denied or failed by its leading text.
 * Denial prefixes are checked before error prefixes, and any other text counts as success.
 */
package com.zalridex.whalepet.common

/**
 * Shizuku 命令执行结果分类（纯逻辑）。
 *
 * 按消息前缀判定：拒绝类前缀 → denied=true；错误类前缀 → 失败但 denied=false；
 * 其余视为成功。
 */
data class ShizukuOutcome(
    val success: Boolean,
    val denied: Boolean,
    val message: String
) {
    companion object {
        private val DENIED_PREFIXES = listOf("拒绝执行", "命令不在白名单")
        private val ERROR_PREFIXES = listOf(
            "执行异常",
            "调用失败",
            "Shizuku 不可用",
            "无法绑定"
        )

        fun classify(message: String): ShizukuOutcome {
            val msg = message.trim()
            // The stored message is the trimmed text, so "  拒绝执行 x" becomes success=false,
            // denied=true, message "拒绝执行 x".
            if (DENIED_PREFIXES.any { msg.startsWith(it) }) return ShizukuOutcome(false, true, msg)
            if (ERROR_PREFIXES.any { msg.startsWith(it) }) return ShizukuOutcome(false, false, msg)
            return ShizukuOutcome(true, false, msg)
        }
    }
}

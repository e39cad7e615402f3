package com.zalridex.whalepet.plugin

import com.zalridex.whalepet.common.ShizukuOutcome

data class ShizukuResult(
    val outcome: Outcome,
    val message: String,
) {
    enum class Outcome { OK, DENIED, ERROR }

    /**
     * Lowercase string form of the outcome, one per enum value.
     */
    val auditResult: String
        get() = when (outcome) {
            Outcome.OK -> "ok"
            Outcome.DENIED -> "denied"
            Outcome.ERROR -> "error"
        }

    companion object {
        /**
         * Adapter: translate the app's ShizukuOutcome (which only carries
         * success/denied/message) into the plugin's three-state result.
         * Anything that is neither a success nor a denial is reported as an error.
         */
        fun from(appOutcome: ShizukuOutcome): ShizukuResult =
            ShizukuResult(
                outcome = when {
                    // Success is checked first, so an outcome flagged both success and denied maps
                    // to OK.
                    appOutcome.success -> Outcome.OK
                    appOutcome.denied -> Outcome.DENIED
                    else -> Outcome.ERROR
                },
                message = appOutcome.message,
            )

        /**
         * Classify a raw message by its known denial or error prefixes;
         * an empty message counts as an error. The message is trimmed.
         */
        fun classify(message: String): ShizukuResult {
            val trimmed = message.trim()
            val outcome = when {
                // Denial prefixes are checked before error prefixes, so a message matching both
                // lists is reported as DENIED.
                DENIED_PREFIXES.any { trimmed.startsWith(it) } -> Outcome.DENIED
                ERROR_PREFIXES.any { trimmed.startsWith(it) } -> Outcome.ERROR
                // Only a blank message with no known prefix reaches here; whitespace-only input
                // trims to empty and counts as an error.
                trimmed.isEmpty() -> Outcome.ERROR
                else -> Outcome.OK
            }
            // The stored message is the trimmed text, not the raw input.
            return ShizukuResult(outcome, trimmed)
        }

        private val DENIED_PREFIXES = listOf("拒绝执行", "命令不在白名单")
        private val ERROR_PREFIXES = listOf("执行异常", "调用失败", "Shizuku 不可用", "无法绑定")
    }
}

package com.zalridex.whalepet.plugin

/**
 * 规则冷却判定(纯函数，可单测)：给任何规则的触发频率设下限。
 */
object RuleThrottle {
    /** 规则最小冷却(毫秒)：防 cooldown<=0 时每条事件都触发。 */
    const val MIN_INTERVAL_MS = 1_000L

    /** 冷却映射最多追踪的规则数。 */
    const val MAX_TRACKED_RULES = 256

    /** 冷却条目保留时长(毫秒)，与最小冷却无关。 */
    const val RETENTION_MS = 10 * 60_000L

    /** 实际生效冷却 = max(声明冷却, MIN_INTERVAL_MS)。 */
    fun effectiveCooldown(ruleCooldownMs: Long): Long = ruleCooldownMs.coerceAtLeast(MIN_INTERVAL_MS)

    /**
     * 该规则此刻是否可执行。
     * @param lastFiredAt 上次执行时刻；null = 首次，可执行。
     * @param now 当前时刻。
     * @param cooldownMs 规则声明的冷却(会被下限钳制)。
     */
    fun shouldFire(lastFiredAt: Long?, now: Long, cooldownMs: Long): Boolean {
        // First firing: there is no previous time to compare against.
        if (lastFiredAt == null) return true
        // When `now` is earlier than `lastFiredAt`, the elapsed time is negative and could never
        // reach the cooldown.
        if (now < lastFiredAt) return true // 系统时间被回拨：别把规则永久卡死，当作可执行
        // Example: lastFiredAt=5000, now=5800, cooldownMs=0 gives 800 < 1000, so the rule does not
        // fire.
        return (now - lastFiredAt) >= effectiveCooldown(cooldownMs)
    }
}

package com.zalridex.whalepet.plugin

/**
 * 解析后的声明式规则。[event] 为触发的事件键；
 * [cooldownMs] 为冷却时长，<=0 时由 [RuleThrottle] 兜底每次触发至少间隔 1 秒。
 */
data class PluginRule(
    val event: String,
    val cooldownMs: Long = 0,
    val actions: List<PluginAction>
)

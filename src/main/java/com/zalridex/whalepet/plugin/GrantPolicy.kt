package com.zalridex.whalepet.plugin

/** 授权替换规则（纯函数）。 */
object GrantPolicy {

    /** 新的授权集合：只保留已知权能；一个已知权能都没有时返回 null（不改动）。 */
    fun replaceWith(caps: Collection<String>): Set<String>? =
        caps.filter { it in PluginCaps.ALL }.toSet().ifEmpty { null }

    /** "始终允许"只保留仍在授权集合中的权能。 */
    fun pruneAlways(always: Set<String>, granted: Set<String>): Set<String> = always intersect granted
}

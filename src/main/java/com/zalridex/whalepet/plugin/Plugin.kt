/*
 * Parses a plugin manifest from JSON into an immutable Plugin; when both are present, the script
 * takes precedence over the declarative rules. parse returns null on malformed JSON or a blank id.
 * Missing fields get defaults: name falls back to the id, enabled to true, capabilities, rules and
 * actions to empty, and cooldown to 0. scriptKey is computed once per parsed instance.
 */
package com.zalridex.whalepet.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * 解析后的插件清单：声明式规则([rules]) 或 JS 脚本([script]) 二选一，脚本优先。
 */
data class Plugin(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val capabilities: Set<String>,
    val script: String,
    val rules: List<PluginRule>
) {
    /** 有脚本即为脚本插件，规则不再生效。 */
    val isScript: Boolean get() = script.isNotBlank()

    /** 脚本内容键，引擎据此判断运行实例是否需要重载；解析时算一次，事件派发时不再重复哈希。 */
    val scriptKey: String = PluginContentKey.of(script)

    companion object {
        /** JSON 非法或缺少 id 时返回 null。 */
        fun parse(json: String): Plugin? = runCatching {
            val o = JSONObject(json)
            val id = o.optString("id").trim()
            // Because runCatching is inline, this returns from parse itself rather than only from
            // the lambda.
            if (id.isEmpty()) return null
            val rules = o.optJSONArray("rules") ?: JSONArray()
            Plugin(
                id = id,
                name = o.optString("name").ifBlank { id },
                enabled = o.optBoolean("enabled", true),
                capabilities = strings(o.optJSONArray("capabilities")).toSet(),
                script = o.optString("script"),
                rules = (0 until rules.length()).mapNotNull { rules.optJSONObject(it)?.let(::rule) }
            )
        }.getOrNull()

        private fun rule(o: JSONObject): PluginRule {
            val actions = o.optJSONArray("actions") ?: JSONArray()
            return PluginRule(
                event = o.optString("event"),
                cooldownMs = o.optLong("cooldownMs", 0L),
                actions = (0 until actions.length()).mapNotNull { actions.optJSONObject(it)?.let(::action) }
            )
        }

        private fun action(o: JSONObject) = PluginAction(
            type = o.optString("type"),
            text = o.opt("text")?.toString(),
            title = o.opt("title")?.toString(),
            url = o.opt("url")?.toString(),
            pkg = o.opt("pkg")?.toString(),
            ms = if (o.has("ms")) o.optLong("ms") else null,
            args = o.optJSONArray("args")?.let(::strings)
        )

        private fun strings(arr: JSONArray?): List<String> =
            if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }
    }
}

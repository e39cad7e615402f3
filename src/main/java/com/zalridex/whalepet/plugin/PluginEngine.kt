/*
 * Compiles plugin scripts in ScriptSandbox and delivers events to them, running every load,
 * unload, event and shutdown on one daemon thread so script code never runs concurrently. Loaded
 * scripts are kept by plugin id together with the content key they were built from, letting
 * callers tell whether the loaded copy matches the current source. Load and event outcomes are
 * reported through PluginManager.audit. Script calls to host features go through PluginBridge,
 * which turns each call into an action id plus string arguments for PluginManager.handleCall.
 */
package com.zalridex.whalepet.plugin

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * 插件脚本引擎：
 *
 * - 单线程 Executor 串行化所有脚本调用；
 * - 宿主能力经 [PluginBridge] 暴露给脚本，每次调用转交 [PluginManager.handleCall]。
 */
object PluginEngine {

    /**
     * scriptKey is the plugin's content key at load time, compared later by isLoadedFresh.
     */
    private class Loaded(val script: ScriptSandbox.Script, val scriptKey: String)

    /**
     * A concurrent map, because isLoaded and isLoadedFresh read it on caller threads while only
     * the executor thread writes it.
     */
    private val loaded = ConcurrentHashMap<String, Loaded>()
    /**
     * Single thread means tasks run in submission order, e.g. a load queued before fireEvent
     * finishes compiling before the event is delivered.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "whale-plugin").apply { isDaemon = true } }

    /** 该插件的脚本是否已在引擎中加载。 */
    fun isLoaded(pluginId: String): Boolean = loaded.containsKey(pluginId)

    /**
     * Whether this plugin's currently loaded script has the content key
     * [scriptKey] (see [PluginContentKey]).
     */
    fun isLoadedFresh(pluginId: String, scriptKey: String): Boolean =
        loaded[pluginId]?.scriptKey == scriptKey

    /** 加载/重载一个脚本插件；非脚本插件忽略。 */
    fun load(ctx: Context, plugin: Plugin, host: PluginHost) {
        if (!plugin.isScript) return
        executor.execute { loadInternal(ctx, plugin, host) }
    }

    /**
     * Queued like everything else, so an unload issued after a load removes the newly loaded entry
     * rather than racing it.
     */
    fun unload(pluginId: String) { executor.execute { loaded.remove(pluginId) } }

    /** 向已加载脚本派发事件（未加载=空操作）。 */
    fun fireEvent(ctx: Context, pluginId: String, event: String, payloadJson: String) {
        executor.execute { fireInternal(ctx, pluginId, event, payloadJson) }
    }

    /**
     * Only empties the map; the executor itself keeps running, so loads queued afterwards still
     * take effect.
     */
    fun shutdown() { executor.execute { loaded.clear() } }

    // ---- executor 内 ----

    private fun loadInternal(ctx: Context, plugin: Plugin, host: PluginHost) {
        // Removed first so that if compile throws, the plugin ends up unloaded and later events
        // are skipped instead of reaching the old script.
        loaded.remove(plugin.id)
        try {
            val bridge = PluginBridge(ctx, plugin, host)
            val script = ScriptSandbox.compile(bridge, plugin.script, plugin.id)
            // Stored even when the script aborted; fireInternal then checks aborted and audits
            // ABORT_DETAIL for each event.
            loaded[plugin.id] = Loaded(script, plugin.scriptKey)
            if (script.aborted) PluginManager.audit(ctx, plugin.id, "load", "脚本加载失败", "error", ScriptSandbox.ABORT_DETAIL)
            else PluginManager.audit(ctx, plugin.id, "load", "脚本已加载", "ok")
        } catch (t: Throwable) {
            PluginManager.audit(ctx, plugin.id, "load", "脚本加载失败", "error", t.message ?: t.javaClass.simpleName)
        }
    }

    private fun fireInternal(ctx: Context, pluginId: String, event: String, payloadJson: String) {
        val l = loaded[pluginId] ?: return // 插件未加载：跳过
        // fire's return value is the handler's error text; exceptions thrown by fire itself are
        // captured separately by runCatching.
        val result = runCatching { ScriptSandbox.fire(l.script, event, payloadJson) }
        // 处理器在脚本内抛出的异常以返回值带回
        val handlerError = result.getOrNull()
        val err = result.exceptionOrNull()
        // Checked in order: abort, then a reported handler error, then a thrown exception; a run
        // returning null without aborting is not audited.
        when {
            l.script.aborted -> PluginManager.audit(
                ctx, pluginId, event, "事件处理", "error", ScriptSandbox.ABORT_DETAIL
            )
            handlerError != null -> PluginManager.audit(
                ctx, pluginId, event, "事件处理", "error", "处理器抛出异常：$handlerError"
            )
            err != null -> PluginManager.audit(
                ctx, pluginId, event, "事件处理", "error", err.message ?: err.javaClass.simpleName
            )
        }
    }

    /** 脚本可用的宿主能力：每次调用分发到 [PluginManager.handleCall]。 */
    class PluginBridge(
        private val appCtx: Context, private val plugin: Plugin, private val host: PluginHost
    ) {
        fun say(text: String): String = call(PluginCaps.SAY, listOf(text))
        fun notify(title: String, text: String): String = call(PluginCaps.NOTIFY, listOf(title, text))
        fun vibrate(ms: String): String = call(PluginCaps.VIBRATE, listOf(ms))
        fun openUrl(url: String): String = call(PluginCaps.OPEN_URL, listOf(url))
        fun openApp(pkg: String): String = call(PluginCaps.OPEN_APP, listOf(pkg))

        /** args 以 \u0001 拼接传入。 */
        fun shizuku(joined: String): String =
            call(PluginCaps.SHIZUKU, joined.split('\u0001'))
        /** 日志：同样转交 host 处理。 */
        fun log(text: String): String = call("log", listOf(text))

        private fun call(action: String, args: List<String>): String =
            PluginManager.handleCall(appCtx, host, plugin, action, args)
    }
}

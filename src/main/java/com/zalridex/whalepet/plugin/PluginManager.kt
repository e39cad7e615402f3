/*
 * Keeps plugin JSON files in a `plugins` folder under the app's files directory, parses them into
 * a list cached against the newest file modification time, and stores each plugin's granted and
 * always-allowed capabilities as JSON maps in SharedPreferences. `dispatch` queues events on one
 * daemon worker thread. Enabled script plugins are handed to `PluginEngine`. Rule plugins match
 * rules by event name, throttle each rule through `lastFire`, and send every action through
 * `handleCall`. `handleCall` checks the grant, asks the host to confirm sensitive capabilities,
 * and then has `perform` run the action and write an audit line. `install`, `setEnabled` and
 * `delete` each call `invalidateCache` and `PluginEngine.unload`, so the next dispatch reloads
 * from disk and rebuilds script instances.
 */
package com.zalridex.whalepet.plugin

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PluginManager {

    /**
     * One preferences file holds both capability maps, each under its own key as a single JSON
     * object string.
     */
    private const val PREFS = "whale_pet_prefs"
    private const val KEY_GRANTS = "plugin_grants"      // pluginId -> Array<cap> 已授权集合
    private const val KEY_ALWAYS = "plugin_always"      // pluginId -> Array<cap> 始终允许
    private const val DIR = "plugins"

    // 事件分发线程与管理调用线程并发读写 lastFire：用并发 Map，避免结构性修改丢条目。
    private val lastFire = ConcurrentHashMap<String, Long>()
    /**
     * The cache is valid only while `cacheStamp` equals the current `dirStamp`. `dirStamp` never
     * returns below 0, so -1 always forces a reload.
     */
    private var cache: List<Plugin>? = null
    private var cacheStamp: Long = -1L
    // 目录修改时间戳极短期缓存，避免每次加载都对插件目录重新 stat。
    private var stampValue: Long = -1L
    private var stampAt: Long = 0L
    /**
     * Within this window, an edit to a plugin file is not noticed unless `invalidateCache` is
     * called.
     */
    private const val STAMP_TTL_MS = 3_000L

    // 串行后台执行器：事件分发与确认后的动作执行都走它。
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "whale-plugin-mgmt").apply { isDaemon = true }
    }

    /**
     * Creates the folder on demand, so every reader and writer below can assume it exists.
     */
    private fun dir(ctx: Context): File =
        File(ctx.filesDir, DIR).apply { if (!exists()) mkdirs() }

    /** 插件 JSON 文件列表。 */
    fun files(ctx: Context): List<File> =
        dir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".json") }?.toList() ?: emptyList()

    /**
     * Only the newest file's time counts. Removing an older file leaves the stamp unchanged, which
     * is why code that removes or rewrites files also calls `invalidateCache`. An empty folder
     * gives 0.
     */
    private fun dirStamp(ctx: Context): Long {
        // 极短期缓存：3 秒内直接复用上次结果；否则取目录下所有文件的最大修改时间。
        val now = System.currentTimeMillis()
        val sv = stampValue
        // Example: with `stampAt` = 10_000, a call at 12_999 (difference 2_999) reuses the value,
        // but a call at 13_000 rescans. If the clock moves back, the difference is negative, falls
        // outside the range, and forces a rescan.
        if (sv >= 0 && now - stampAt in 0 until STAMP_TTL_MS) return sv
        val v = dir(ctx).listFiles()?.maxOfOrNull { it.lastModified() } ?: 0L
        stampValue = v
        stampAt = now
        return v
    }

    @Synchronized
    fun invalidateCache() { cache = null; cacheStamp = -1; stampValue = -1; stampAt = 0 }

    @Synchronized
    fun loadAll(ctx: Context): List<Plugin> {
        val stamp = dirStamp(ctx)
        // A hit returns the same list instance, so callers must not rely on getting a fresh copy.
        cache?.let { if (stamp == cacheStamp) return it }
        // A parse that throws and a parse that returns null are handled alike: the file is
        // dropped. The bad file is audited again on every reload until it is removed.
        val list = files(ctx).mapNotNull { f ->
            val p = runCatching { Plugin.parse(f.readText()) }.getOrNull()
            // 损坏/非法插件明确跳过并留痕；不让单个坏文件拖垮加载。
            if (p == null) audit(ctx, f.name, "load", "插件文件无法解析，已跳过", "error")
            p
        }
        cache = list
        cacheStamp = stamp
        return list
    }

    /** 按插件 id 查找其 JSON 文件；无法解析的文件视为不匹配。 */
    private fun fileOf(ctx: Context, id: String): File? =
        files(ctx).firstOrNull { f ->
            runCatching { Plugin.parse(f.readText())?.id == id }.getOrDefault(false)
        }

    /** 安装/覆盖一个插件（JSON 原文），同 id 替换时清除其全部权限，并卸载运行实例。 */
    fun install(ctx: Context, json: String): Plugin? {
        // Text that does not parse returns null before anything on disk or in preferences changes.
        val p = Plugin.parse(json) ?: return null
        // 安装成功才返回插件；写入失败返回 null。
        return runCatching {
            // The file name comes from the parsed id. A replacement is detected only when a file
            // with exactly that name exists.
            val file = File(dir(ctx), "${p.id}.json")
            // 覆盖同 id（即更新/替换）时，清掉全部权限：旧脚本的授权不沿用到新内容。
            if (file.exists()) revokeAll(ctx, p.id)
            file.writeText(json)
            // Without this, a write inside the TTL window, or one that does not raise the newest
            // modification time, could leave the old list cached.
            invalidateCache()
            PluginEngine.unload(p.id)   // 丢弃旧运行实例，下次触发用新代码重建
            p
        }.getOrNull()
    }

    /**
     * 启用/停用插件：回写 enabled 字段，并失效缓存 + 卸载运行实例。
     * 停用后该插件不参与事件分发（dispatchInternal 过滤 enabled）。
     *
     * 停用【不】撤销其已授权能力（grants）；收回授权请用 [revokeAll]。
     */
    fun setEnabled(ctx: Context, id: String, enabled: Boolean): Boolean {
        // The file is found by the id inside its JSON, not by its name.
        val file = fileOf(ctx, id) ?: return false
        return runCatching {
            // Editing the raw JSONObject keeps every other field. The file is rewritten
            // pretty-printed with an indent of 2, so its text changes even though its content does
            // not.
            val o = JSONObject(file.readText())
            o.put("enabled", enabled)
            file.writeText(o.toString(2))
            invalidateCache()
            PluginEngine.unload(id)
            audit(ctx, id, "manage", if (enabled) "启用插件" else "停用插件", "ok")
            true
        }.getOrDefault(false)
    }

    /** 删除插件文件：清缓存、卸载运行实例、清除所有权限。 */
    fun delete(ctx: Context, id: String): Boolean {
        val file = fileOf(ctx, id) ?: return false
        return runCatching {
            // The file goes before the cache is cleared and the runtime instance dropped, so no
            // dispatch that loaded the list meanwhile keeps or rebuilds the plugin. Grants are
            // revoked only if the delete succeeded.
            val deleted = file.delete()
            invalidateCache()
            PluginEngine.unload(id)
            // Throttle keys have the form `id#ruleIndex`, so this prefix removes every rule entry
            // of the deleted plugin.
            if (deleted) {
                revokeAll(ctx, id)
                // 清掉该插件的防抖条目，防 lastFire 无界增长。
                lastFire.keys.removeAll { it.startsWith("$id#") }
            }
            audit(ctx, id, "manage", "删除插件", if (deleted) "ok" else "error")
            deleted
        }.getOrDefault(false)
    }

    /**
     * 预热：预编译所有已启用的脚本插件。
     */
    fun preloadScripts(ctx: Context, host: PluginHost) {
        // Uses the same cached list as dispatch, so plugins that fail to parse are never
        // preloaded.
        loadAll(ctx).filter { it.enabled && it.isScript }.forEach { PluginEngine.load(ctx, it, host) }
    }

    // ---- 授权 ----

    private fun readMap(ctx: Context, key: String): MutableMap<String, MutableSet<String>> {
        // A missing key gives an empty map.
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
            ?: return mutableMapOf()
        val m = mutableMapOf<String, MutableSet<String>>()
        // If the stored JSON is malformed partway, the entries read before the failure are kept
        // and the rest are lost.
        runCatching {
            val o = JSONObject(raw)
            for (k in o.keys()) {
                // A value that is not an array becomes an empty set for that plugin.
                val arr = o.optJSONArray(k) ?: JSONArray()
                val set = mutableSetOf<String>()
                for (i in 0 until arr.length()) set.add(arr.optString(i))
                m[k] = set
            }
        }
        return m
    }

    private fun writeMap(ctx: Context, key: String, m: Map<String, Set<String>>) {
        val o = JSONObject()
        for ((pid, caps) in m) {
            val arr = JSONArray()
            caps.forEach { arr.put(it) }
            o.put(pid, arr)
        }
        // `apply()` updates the in-memory preferences at once and writes to disk later, so an
        // immediate `readMap` already sees the change.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, o.toString()).apply()
    }

    fun granted(ctx: Context, pluginId: String): Set<String> = readMap(ctx, KEY_GRANTS)[pluginId] ?: emptySet()

    fun grant(ctx: Context, pluginId: String, caps: Collection<String>) {
        // A null result ends the call with nothing stored and nothing audited.
        val newGranted = GrantPolicy.replaceWith(caps) ?: return
        val all = readMap(ctx, KEY_GRANTS)
        val before = all[pluginId]?.toSet() ?: emptySet()
        // The new set replaces the old one; it is not merged with it.
        all[pluginId] = newGranted.toMutableSet()
        writeMap(ctx, KEY_GRANTS, all)

        // 收回的敏感权限必须同时清除“始终允许”，否则重新授予后行为仍会被免打扰。
        val alwaysAll = readMap(ctx, KEY_ALWAYS)
        alwaysAll[pluginId]?.let { existing ->
            val pruned = GrantPolicy.pruneAlways(existing, newGranted)
            if (pruned.isEmpty()) alwaysAll.remove(pluginId)
            else alwaysAll[pluginId] = pruned.toMutableSet()
            // The always map is rewritten only when this plugin already had an entry in it.
            writeMap(ctx, KEY_ALWAYS, alwaysAll)
        }

        // Example: before {a, b} and new {b, c} gives revoked {a}, shown in the summary after the
        // granted list.
        val revoked = before - newGranted
        var summary = "授权能力：" + newGranted.joinToString(", ")
        if (revoked.isNotEmpty()) summary += "（撤销：" + revoked.joinToString(", ") + "）"
        audit(ctx, pluginId, "grant", summary, "ok")
    }

    fun revokeAll(ctx: Context, pluginId: String) {
        val all = readMap(ctx, KEY_GRANTS); all.remove(pluginId); writeMap(ctx, KEY_GRANTS, all)
        val always = readMap(ctx, KEY_ALWAYS); always.remove(pluginId); writeMap(ctx, KEY_ALWAYS, always)
        // Audited even when the plugin had no stored grants.
        audit(ctx, pluginId, "revoke", "撤销全部授权", "ok")
    }

    fun isAlwaysAllowed(ctx: Context, pluginId: String, cap: String): Boolean {
        val all = readMap(ctx, KEY_ALWAYS)
        return all[pluginId]?.contains(cap) == true
    }

    fun setAlwaysAllowed(ctx: Context, pluginId: String, cap: String) {
        val all = readMap(ctx, KEY_ALWAYS)
        // Adds to the set without checking that the capability is granted.
        all.getOrPut(pluginId) { mutableSetOf() }.add(cap)
        writeMap(ctx, KEY_ALWAYS, all)
    }

    // ---- 审计（委托 PluginLog）----

    fun audit(ctx: Context, pluginId: String, event: String, action: String, result: String, detail: String = "") {
        // 格式化由 AuditFormat 负责，写入由 PluginLog 负责。
        PluginLog.append(ctx, AuditFormat.line(pluginId, event, action, result, detail))
    }

    /** 审计日志文件路径（供管理端提示位置）。 */
    fun auditLogPath(): String = PluginLog.filePath()

    // ---- 事件分发 ----

    fun dispatch(ctx: Context, host: PluginHost, event: String, payloadJson: String = "{}") {
        // 分发在串行后台执行器上进行，不阻塞调用方。
        worker.execute { dispatchInternal(ctx, host, event, payloadJson) }
    }

    /**
     * One timestamp is taken per dispatch, so every rule in this pass is throttled against the
     * same moment.
     */
    private fun dispatchInternal(ctx: Context, host: PluginHost, event: String, payloadJson: String) {
        val now = System.currentTimeMillis()
        loadAll(ctx).filter { it.enabled }.forEach { plugin ->
            if (plugin.isScript) {
                // 脚本插件：运行实例不是最新时先（重新）加载，再投递事件。
                if (!PluginEngine.isLoadedFresh(plugin.id, plugin.scriptKey)) PluginEngine.load(ctx, plugin, host)
                PluginEngine.fireEvent(ctx, plugin.id, event, payloadJson)
            } else {
                // The rule's position is part of its throttle key. Reordering rules in a
                // reinstalled file moves cooldown state onto different rules.
                plugin.rules.forEachIndexed { idx, rule ->
                    if (rule.event != event) return@forEachIndexed
                    val key = "${plugin.id}#$idx"
                    // On a rule's first match, `lastFire[key]` is null.
                    if (!RuleThrottle.shouldFire(lastFire[key], now, rule.cooldownMs)) return@forEachIndexed
                    // The time is recorded before the actions run, so the cooldown starts even if
                    // the actions are denied or fail.
                    lastFire[key] = now
                    pruneLastFire(now)
                    // 每个动作都经 handleCall 做授权判定与确认。
                    rule.actions.forEach { act ->
                        handleCall(ctx, host, plugin, act.type, actionArgs(act))
                    }
                }
            }
        }
    }

    /**
     * 清理过期的防抖条目：仅当 lastFire 超阈值（256）才全量扫描，移除 10 分钟前的条目。
     */
    private fun pruneLastFire(now: Long) {
        if (lastFire.size <= RuleThrottle.MAX_TRACKED_RULES) return
        // The scan only runs once more than MAX_TRACKED_RULES keys exist, so up to that many stale
        // entries may remain.
        val expired = lastFire.filterValues { now - it > RuleThrottle.RETENTION_MS }.keys
        // Keys are collected first and then removed, so the map is not changed while it is being
        // scanned.
        expired.forEach { lastFire.remove(it) }
    }

    /**
     * Missing fields become empty strings, vibrate defaults to 300 ms, and an unknown type gives
     * no arguments.
     */
    private fun actionArgs(a: PluginAction): List<String> = when (a.type) {
        "openApp" -> listOf(a.pkg ?: "")
        "openUrl" -> listOf(a.url ?: "")
        "notify" -> listOf(a.title ?: "", a.text ?: "")
        "log" -> listOf(a.text ?: "")
        "say" -> listOf(a.text ?: "")
        "vibrate" -> listOf((a.ms ?: 300L).toString())
        "shizuku" -> a.args ?: emptyList()
        else -> emptyList()
    }

    /**
     * An empty result means the action maps to no capability, and `handleCall` reports it as
     * unknown.
     */
    private fun capabilityOf(action: String): String = PluginCaps.ofAction(action)

    /** 动作可读描述：审计与授权确认文案共用。 */
    private fun describe(action: String, args: List<String>): String = when (action) {
        "openApp" -> "打开应用：" + (args.getOrNull(0) ?: "")
        "openUrl" -> "打开网页：" + (args.getOrNull(0) ?: "")
        "notify" -> ("通知：" + (args.getOrNull(0) ?: "") + " " + (args.getOrNull(1) ?: "")).trim()
        "log" -> "记录：" + (args.getOrNull(0) ?: "")
        "say" -> "说话：" + (args.getOrNull(0) ?: "")
        "vibrate" -> "震动 " + (args.getOrNull(0) ?: "300") + "ms"
        "shizuku" -> "执行系统命令：" + args.joinToString(" ")
        else -> "未知动作：$action"
    }

    /**
     * 插件动作调用入口。返回结果码字符串给沙箱（"ok"/"denied: ..."/"error: ..."/"pending: ..."）。
     *
     * 本方法做授权判定，敏感能力发起用户确认；实际执行交给 [perform]。
     */
    fun handleCall(ctx: Context, host: PluginHost, plugin: Plugin, action: String, args: List<String>): String {
        val cap = capabilityOf(action)
        val desc = describe(action, args)
        // log 只写审计，不需授权/确认。
        if (action == "log") { audit(ctx, plugin.id, "call", desc, "ok"); return "ok" }
        if (cap.isEmpty()) { audit(ctx, plugin.id, "call", desc, "error", "未知动作"); return "error: 未知动作 $action" }
        // 未授权一律 denied。
        if (cap !in granted(ctx, plugin.id)) {
            audit(ctx, plugin.id, "call", desc, "denied", "未授权能力：${PluginCaps.label(cap)}")
            return "denied: 未授权 ${PluginCaps.label(cap)}"
        }
        // 敏感能力且未点「始终允许」→ 引导用户确认，不立即执行。
        if (cap in PluginCaps.SENSITIVE && !isAlwaysAllowed(ctx, plugin.id, cap)) {
            // The callback may arrive long after this call has returned `pending`. Its outcome
            // goes only to the audit log, never back to the sandbox.
            host.pluginConfirm(plugin.name, desc) { ok, like, reason ->
                if (!ok) audit(ctx, plugin.id, "call", desc, "denied", reason.auditText())
                else {
                    // Between the prompt and the answer, the grant may be revoked or the plugin
                    // deleted or disabled; this check runs before anything executes.
                    val stale = revalidate(ctx, plugin, cap)
                    if (stale != null) audit(ctx, plugin.id, "call", desc, "denied", stale)
                    else {
                        // Always-allow is recorded only after revalidation passes, so a stale
                        // confirmation cannot store it.
                        if (like) setAlwaysAllowed(ctx, plugin.id, cap)
                        // The confirmed action runs on the worker thread, and its result code is
                        // discarded.
                        worker.execute { perform(ctx, host, plugin, action, args, desc) }
                    }
                }
            }
            return "pending: 等待用户确认"
        }
        // A granted, non-sensitive action, or a sensitive one that is always allowed, runs
        // synchronously on the caller's thread and returns its code directly.
        return perform(ctx, host, plugin, action, args, desc)
    }

    /**
     * 确认回调回来时回查权限/插件是否已被撤销或删除，防 TOCTOU。
     * 返回非 null 表示“不应执行”（即拒绝原因），null 表示可继续。
     */
    private fun revalidate(ctx: Context, plugin: Plugin, cap: String): String? {
        // The grant is checked first, so a capability that is both revoked and belongs to a
        // deleted plugin is reported as revoked.
        if (cap !in granted(ctx, plugin.id)) return "授权已变更：该能力已被撤销"
        // The lookup goes through `loadAll`, so a deletion already passed to `invalidateCache` is
        // seen here.
        val fresh = loadAll(ctx).firstOrNull { it.id == plugin.id } ?: return "授权已变更：插件已被删除"
        if (!fresh.enabled) return "授权已变更：插件已被停用"
        return null
    }

    /** 通过 host 执行已放行的动作，落审计并把结果返回给沙箱。 */
    private fun perform(ctx: Context, host: PluginHost, plugin: Plugin, action: String, args: List<String>, desc: String): String = try {
        // Every branch writes its own audit line and returns the code the sandbox sees. For
        // shizuku, the host's message is returned as the code itself.
        when (action) {
            "openApp" -> { val ok = host.pluginOpenApp(args.getOrNull(0) ?: ""); audit(ctx, plugin.id, "call", desc, if (ok) "ok" else "error", if (ok) "" else "应用不存在"); if (ok) "ok" else "error: 应用不存在" }
            "openUrl" -> { val ok = host.pluginOpenUrl(args.getOrNull(0) ?: ""); audit(ctx, plugin.id, "call", desc, if (ok) "ok" else "error", if (ok) "" else "无法打开"); if (ok) "ok" else "error: 无法打开" }
            "notify" -> { host.pluginNotify(args.getOrNull(0) ?: "", args.getOrNull(1) ?: ""); audit(ctx, plugin.id, "call", desc, "ok"); "ok" }
            "say" -> { host.pluginSay(args.getOrNull(0) ?: ""); audit(ctx, plugin.id, "call", desc, "ok"); "ok" }
            "vibrate" -> { host.pluginVibrate(args.getOrNull(0)?.toLongOrNull() ?: 300L); audit(ctx, plugin.id, "call", desc, "ok"); "ok" }
            "shizuku" -> { val r = host.pluginShizuku(args); audit(ctx, plugin.id, "call", desc, r.auditResult, r.message); r.message }
            else -> { audit(ctx, plugin.id, "call", desc, "error", "未知动作"); "error: 未知动作" }
        }
    } catch (e: Throwable) {
        // Any exception or error thrown by a host call becomes an audited `error:` code instead of
        // reaching the worker thread or the caller.
        audit(ctx, plugin.id, "call", desc, "error", e.message ?: e.javaClass.simpleName)
        "error: ${e.message ?: e.javaClass.simpleName}"
    }
}

/*
 * Runs untrusted plugin JavaScript in Rhino. `compile` gives each script its own `ContextFactory`
 * and `RunState`, creates a standard scope and strips interop globals from it. It exposes only the
 * host bridge as `__bridge`, then evaluates the glue JS followed by the plugin script. `fire`
 * re-enters a Context from that same factory and calls the glue's `__fire`, which runs the
 * handlers the script registered through `on`. `RunState.aborted` is reset at the start of each
 * `compile` and `fire`, and is set only by the instruction-count observer. Every enter is paired
 * with `Context.exit` in a `finally` block.
 */
package com.zalridex.whalepet.plugin

import org.mozilla.javascript.ClassShutter
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Rhino JS 沙箱，纯逻辑、无 Android 依赖：
 *  - 指令数上限（[MAX_INSTRUCTIONS_PER_RUN]），超出即抛 [TimeoutError] 并标记中止；
 *  - 屏蔽 Java 互操作（java.* / Packages / getClass 等），类门只放行白名单；
 *  - 只暴露一个 `__bridge` 对象，胶水 JS 在其上包出 on/say/shizuku/... 等顶层函数。
 */
object ScriptSandbox {

    /** 单次 Context 内允许执行的指令数上限，超出视为死循环并中止。 */
    const val MAX_INSTRUCTIONS_PER_RUN = 5_000_000

    /** 指令超限中止时的说明文本。 */
    const val ABORT_DETAIL = "执行被中止：超出指令上限（疑似死循环）"

    /**
     * Extends `Error` rather than `Exception`, so Kotlin code that catches only `Exception` will
     * not stop it.
     */
    class TimeoutError : Error("脚本执行超过指令上限（疑似死循环），已中止")

    /** 编译好的脚本：所用的 ContextFactory、作用域与执行状态。 */
    class Script(
        internal val factory: ContextFactory,
        internal val scope: Scriptable,
        internal val state: RunState
    ) {
        /** 最近一次执行是否因指令超限被中止。 */
        val aborted: Boolean get() = state.aborted
    }

    /** 胶水 JS：把 `__bridge` 的方法包成插件脚本使用的顶层函数。 */
    private val GLUE_JS = """
        var __handlers = {};
        function on(event, handler) {
          if (typeof handler === 'function') {
            (__handlers[event] = __handlers[event] || []).push(handler);
          }
        }
        function say(t) { return String(__bridge.say(String(t))); }
        function notify(t, m) { return String(__bridge.notify(String(t), String(m == null ? '' : m))); }
        function vibrate(ms) { return String(__bridge.vibrate(String(ms))); }
        function openUrl(u) { return String(__bridge.openUrl(String(u))); }
        function openApp(p) { return String(__bridge.openApp(String(p))); }
        function shizuku() {
          var a = [];
          for (var i = 0; i < arguments.length; i++) { a.push(String(arguments[i])); }
          return String(__bridge.shizuku(a.join('\u0001')));
        }
        function log(t) { return String(__bridge.log(String(t))); }
        function __fire(event, payloadJson) {
          var list = __handlers[event] || [];
          var data = {};
          try { data = JSON.parse(payloadJson); } catch (e) { data = {}; }
          var errors = [];
          for (var i = 0; i < list.length; i++) {
            try { list[i](data); } catch (e) { errors.push(String(e)); }
          }
          return errors.join(' | ');
        }
    """.trimIndent()

    /**
     * 插件脚本里必须删除的全局名：
     * Packages/java/javax/...（Java 互操作）、JavaAdapter/getClass/importClass/importPackage/
     * loadClass/JavaImporter（互操作辅助）、Continuation、XML/XMLList（E4X）。
     */
    private val DANGEROUS_GLOBALS = arrayOf(
        "Packages", "java", "javax", "org", "com", "net", "edu",
        "JavaAdapter", "getClass", "importClass", "importPackage",
        "loadClass", "JavaImporter", "Continuation", "XML", "XMLList"
    )

    /** 类门允许脚本触达的 JDK 类型（另加宿主桥本身的类）。 */
    private val ALLOWED_JDK_TYPES: Set<String> = setOf("java.lang.String")

    /**
     * 新建沙箱用的 ContextFactory：解释模式、类门白名单只放 [ALLOWED_JDK_TYPES] 和桥类，
     * 指令计数达到上限时标记中止并抛 [TimeoutError]。
     */
    private fun newFactory(
        bridgeClass: String,
        state: RunState
    ): ContextFactory {
        // The class shutter compares fully qualified class names, so the bridge's concrete class
        // name is added alongside `java.lang.String`.
        val allowedTypes = ALLOWED_JDK_TYPES + bridgeClass
        return object : ContextFactory() {
            override fun makeContext(): Context {
                val cx = super.makeContext()
                // Rhino calls the instruction observer only in interpreted mode, which is why
                // optimization is turned off.
                cx.optimizationLevel = -1                          // 解释模式，指令计数才生效
                cx.setClassShutter(ClassShutter { type -> type in allowedTypes })
                // After roughly this many instructions Rhino calls `observeInstructionCount`. That
                // call always throws, so a run ends at the first threshold.
                cx.instructionObserverThreshold = MAX_INSTRUCTIONS_PER_RUN
                return cx
            }

            override fun observeInstructionCount(cx: Context, instructionCount: Int) {
                // The flag is set before throwing, so `Script.aborted` reports the timeout even if
                // a caller catches the error.
                state.aborted = true
                throw TimeoutError()
            }
        }
    }

    /**
     * 编译并求值插件脚本，返回可触发事件的 [Script]。
     * @param bridge 宿主桥对象，以 `__bridge` 暴露给胶水 JS。
     */
    fun compile(
        bridge: Any,
        script: String,
        sourceName: String
    ): Script {
        // A new state and factory per compiled script keeps abort flags and class whitelists
        // separate between plugins.
        val state = RunState()
        val factory = newFactory(bridge.javaClass.name, state)
        val cx = factory.enterContext()
        try {
            state.aborted = false
            val scope = cx.initStandardObjects()
            // 显式删掉互操作相关的全局名
            for (name in DANGEROUS_GLOBALS) {
                // Failures while deleting a name are ignored, so one name that cannot be deleted
                // does not stop the others from being removed.
                runCatching { scope.delete(name) }
            }
            // 作用域里只放这一个桥对象
            ScriptableObject.putProperty(scope, "__bridge", Context.javaToJS(bridge, scope))
            // The glue runs first so that `on`, `say` and the other wrappers already exist when
            // the plugin's top-level code calls them.
            cx.evaluateString(scope, GLUE_JS, "whale-glue", 1, null)
            // The plugin's top-level code runs here under the same instruction limit. Its
            // `on(...)` calls fill `__handlers`.
            cx.evaluateString(scope, script, sourceName, 1, null)
            return Script(factory, scope, state)
        } finally {
            // The scope stays valid after exit, and `fire` re-enters a Context to use it.
            Context.exit()
        }
    }

    /**
     * 触发一个事件。返回各 handler 错误拼接字符串；全部成功或没有 __fire 时返回 null。
     * 每次触发路径：新 Context 进入 → __fire → exit。
     */
    fun fire(
        s: Script,
        event: String,
        payloadJson: String
    ): String? {
        val state = s.state
        // Cleared here so that `aborted` describes only this call.
        state.aborted = false
        val cx = s.factory.enterContext()
        try {
            val fn = ScriptableObject.getProperty(s.scope, "__fire")
            // This also returns null if the script replaced `__fire` with something that is not a
            // function.
            if (fn !is Function) return null
            // The payload is parsed inside `__fire`. Invalid JSON reaches the handlers as an empty
            // object instead of failing the call.
            val out = fn.call(cx, s.scope, s.scope, arrayOf(event, payloadJson))
            // `__fire` joins handler errors with " | ", so handlers that throw A and B give "A |
            // B". When there are no errors, the empty string becomes null.
            return (out as? String)?.takeIf { it.isNotBlank() }
        } finally {
            Context.exit()
        }
    }

    /** 记录执行是否被中止，每个编译出的脚本一份。 */
    class RunState { @Volatile var aborted: Boolean = false }
}

/*
 * Compiles scripts against Bridge with ScriptSandbox and fires events at them. The tests check
 * that handlers see the JSON payload, that Java stays out of reach, that handler errors come back
 * as text, and that endless loops are stopped with TimeoutError.
 */
package com.zalridex.whalepet.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ScriptSandboxTest {
    /**
     * Scripts call its say method as a global, and said records every call.
     */
    class Bridge {
        val said = mutableListOf<String>()
        fun say(text: String): String { said += text; return "ok" }
    }

    private val bridge = Bridge()

    private fun compile(script: String) = ScriptSandbox.compile(bridge, script, "test")

    @Test
    fun handlersRunWithTheEventPayload() {
        val s = compile("on('tap', function (d) { say('hi ' + d.n); }); on('tap', function () { say('again'); });")
        assertNull(ScriptSandbox.fire(s, "tap", """{"n":2}"""))
        assertNull(ScriptSandbox.fire(s, "other", "{}"))
        // Both tap handlers ran in registration order, d.n came from the payload, and the
        // unmatched event ran nothing.
        assertEquals(listOf("hi 2", "again"), bridge.said)
    }

    @Test
    fun javaIsUnreachable() {
        val s = compile(
            "on('a', function () { say([typeof java, typeof Packages, typeof importClass].join()); });" +
                "on('b', function () { __bridge.getClass().forName('java.lang.Runtime'); });"
        )
        assertNull(ScriptSandbox.fire(s, "a", "{}"))
        assertEquals("undefined,undefined,undefined", bridge.said.single())
        // Reflection from the __bridge object fails, and fire returns the error text instead of
        // throwing.
        assertTrue(ScriptSandbox.fire(s, "b", "{}")!!.isNotEmpty())
    }

    @Test
    fun handlerErrorsAreReturnedAndTheOthersStillRun() {
        val s = compile("on('e', function () { throw new Error('boom'); }); on('e', function () { say('after'); });")
        assertEquals("Error: boom", ScriptSandbox.fire(s, "e", "{}"))
        assertEquals(listOf("after"), bridge.said)
    }

    @Test
    fun runawayLoopIsAborted() {
        val s = compile("on('loop', function () { while (true) {} }); on('ok', function () {});")
        assertThrows(ScriptSandbox.TimeoutError::class.java) { ScriptSandbox.fire(s, "loop", "{}") }
        // aborted stays set until a later fire completes, and a top-level loop makes compile
        // itself time out.
        assertTrue(s.aborted)
        ScriptSandbox.fire(s, "ok", "{}")
        assertFalse(s.aborted)
        assertThrows(ScriptSandbox.TimeoutError::class.java) { compile("while (true) {}") }
    }
}

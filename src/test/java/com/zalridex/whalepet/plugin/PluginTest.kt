/*
 * Checks Plugin.parse on JSON text: a rule-based plugin, a script plugin, and inputs it must
 * reject by returning null.
 */
package com.zalridex.whalepet.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PluginTest {
    @Test
    fun parsesRulesWithTheirActions() {
        val p = Plugin.parse(
            """{"id":"r","capabilities":["notify","shizuku"],"rules":[{"event":"batteryLow","cooldownMs":5000,
               "actions":[{"type":"notify","title":"T","text":"X"},{"type":"vibrate","ms":200},
               {"type":"shizuku","args":["appops","set"]}]}]}"""
        )!!
        // With no name field, the id becomes the name, and enabled defaults to true.
        assertEquals("r", p.name)
        assertTrue(p.enabled)
        assertFalse(p.isScript)
        assertEquals(setOf("notify", "shizuku"), p.capabilities)
        val rule = p.rules.single()
        assertEquals("batteryLow", rule.event)
        assertEquals(5000L, rule.cooldownMs)
        // Each action keeps its type and the fields its JSON gives, and the other fields keep
        // their defaults, as the equality check shows.
        assertEquals(PluginAction("notify", text = "X", title = "T"), rule.actions[0])
        assertEquals(200L, rule.actions[1].ms)
        assertEquals(listOf("appops", "set"), rule.actions[2].args)
    }

    @Test
    fun scriptPluginKeysItsScript() {
        val p = Plugin.parse("""{"id":"s","name":"S","enabled":false,"script":"on('x', function(){})"}""")!!
        assertTrue(p.isScript)
        assertFalse(p.enabled)
        // scriptKey is derived from the script text through PluginContentKey.of.
        assertEquals(PluginContentKey.of(p.script), p.scriptKey)
    }

    @Test
    fun rejectsMalformedJsonAndMissingId() {
        assertNull(Plugin.parse("{not json"))
        // Valid JSON without an id is rejected as well.
        assertNull(Plugin.parse("""{"name":"no id"}"""))
    }
}

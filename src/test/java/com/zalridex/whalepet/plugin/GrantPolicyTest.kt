/*
 * Drives PluginManager's capability grants and always-allow marks through one sequence, so each
 * step depends on the state the earlier steps left for plugin p.
 */
package com.zalridex.whalepet.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GrantPolicyTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun grantKeepsKnownCapsAndPrunesAlwaysAllow() {
        PluginManager.grant(ctx, "p", listOf("openUrl", "shizuku", "bogus"))
        assertEquals(setOf("openUrl", "shizuku"), PluginManager.granted(ctx, "p"))
        PluginManager.setAlwaysAllowed(ctx, "p", "openUrl")
        PluginManager.setAlwaysAllowed(ctx, "p", "shizuku")

        // A list made only of unknown capabilities leaves the existing grant untouched.
        PluginManager.grant(ctx, "p", listOf("bogus"))
        assertEquals(setOf("openUrl", "shizuku"), PluginManager.granted(ctx, "p"))

        PluginManager.grant(ctx, "p", listOf("shizuku", "say"))
        assertEquals(setOf("shizuku", "say"), PluginManager.granted(ctx, "p"))
        // Replacing the grant drops openUrl, and its always-allow mark goes with it, while shizuku
        // stays granted and keeps its mark.
        assertFalse(PluginManager.isAlwaysAllowed(ctx, "p", "openUrl"))
        assertTrue(PluginManager.isAlwaysAllowed(ctx, "p", "shizuku"))

        PluginManager.revokeAll(ctx, "p")
        assertTrue(PluginManager.granted(ctx, "p").isEmpty())
        assertFalse(PluginManager.isAlwaysAllowed(ctx, "p", "shizuku"))
    }
}

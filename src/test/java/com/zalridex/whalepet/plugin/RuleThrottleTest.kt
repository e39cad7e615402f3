/*
 * Checks RuleThrottle.shouldFire(last, now, cooldown) on worked times.
 */
package com.zalridex.whalepet.plugin

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleThrottleTest {
    @Test
    fun holdsRulesForTheirCooldownAndAtLeastASecond() {
        assertTrue(RuleThrottle.shouldFire(null, 5_000, 0))
        // A firing 800 ms after the last one falls under the one-second floor even with no
        // cooldown, while 1,000 ms passes.
        assertFalse(RuleThrottle.shouldFire(5_000, 5_800, 0))
        assertTrue(RuleThrottle.shouldFire(5_000, 6_000, 0))
        assertFalse(RuleThrottle.shouldFire(5_000, 9_000, 10_000))
        assertTrue(RuleThrottle.shouldFire(5_000, 15_000, 10_000))
        // A now earlier than last fires.
        assertTrue(RuleThrottle.shouldFire(5_000, 1_000, 10_000))
    }
}

package com.zalridex.whalepet

import com.zalridex.whalepet.common.ShizukuOutcome
import com.zalridex.whalepet.plugin.ShizukuResult
import com.zalridex.whalepet.plugin.ShizukuResult.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShizukuCommandTest {
    private fun allowed(cmd: String) = ShizukuCommandWhitelist.isAllowed(cmd.split(" ").toTypedArray())

    @Test
    fun whitelistTakesOnlyTheThreeCommandsForTheAppItself() {
        assertTrue(allowed("appops set com.zalridex.whalepet SYSTEM_ALERT_WINDOW allow"))
        assertTrue(allowed("pm grant com.zalridex.whalepet.debug android.permission.POST_NOTIFICATIONS"))
        assertTrue(allowed("dumpsys deviceidle whitelist +com.zalridex.whalepet"))
        assertFalse(allowed("appops set com.other.app SYSTEM_ALERT_WINDOW allow"))
        assertFalse(allowed("appops set com.zalridex.whalepet SYSTEM_ALERT_WINDOW deny"))
        assertFalse(allowed("dumpsys deviceidle whitelist -com.zalridex.whalepet"))
        assertFalse(allowed("pm grant com.zalridex.whalepet android.permission.CAMERA"))
        assertFalse(allowed("rm -rf /"))
        assertFalse(ShizukuCommandWhitelist.isAllowed(emptyArray()))
    }

    @Test
    fun outcomeIsClassifiedByPrefix() {
        fun outcome(msg: String) = ShizukuResult.from(ShizukuOutcome.classify(msg))
        assertEquals(ShizukuResult(Outcome.OK, "exit=0"), outcome("  exit=0\n"))
        assertEquals(Outcome.DENIED, outcome("拒绝执行：命令不在白名单内").outcome)
        assertEquals(Outcome.ERROR, outcome("Shizuku 不可用：未运行").outcome)
        assertEquals(Outcome.ERROR, outcome("无法绑定 Shizuku 服务").outcome)
        assertEquals(Outcome.DENIED, ShizukuResult.classify("命令不在白名单").outcome)
        assertEquals(Outcome.ERROR, ShizukuResult.classify("  ").outcome)
        assertEquals("denied", ShizukuResult.classify("拒绝执行").auditResult)
    }
}

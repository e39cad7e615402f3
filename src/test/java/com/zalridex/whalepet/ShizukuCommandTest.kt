/*
 * Tests three layers of the Shizuku command path: the argument whitelist, the classification of
 * result text into outcomes, and ShizukuCommandService reached through a Binder. The transaction
 * test routes a local Binder's onTransact into the service. asInterface then returns a proxy, so
 * every call is marshalled through parcels.
 */
package com.zalridex.whalepet

import android.os.Binder
import android.os.Parcel
import com.zalridex.whalepet.common.ShizukuOutcome
import com.zalridex.whalepet.plugin.ShizukuResult
import com.zalridex.whalepet.plugin.ShizukuResult.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShizukuCommandTest {
    private fun allowed(cmd: String) = ShizukuCommandWhitelist.isAllowed(cmd.split(" ").toTypedArray())

    @Test
    fun whitelistTakesOnlyTheThreeCommandsForTheAppItself() {
        assertTrue(allowed("appops set com.zalridex.whalepet SYSTEM_ALERT_WINDOW allow"))
        assertTrue(allowed("pm grant com.zalridex.whalepet.debug android.permission.POST_NOTIFICATIONS"))
        assertTrue(allowed("dumpsys deviceidle whitelist +com.zalridex.whalepet"))
        // Accepted forms name this app's package (or its .debug variant), use only "allow" or a
        // "+" prefix, and grant only POST_NOTIFICATIONS. Changing the package, the mode, the sign
        // or the permission is refused.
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
        // Surrounding whitespace and the newline are trimmed from the message.
        assertEquals(ShizukuResult(Outcome.OK, "exit=0"), outcome("  exit=0\n"))
        assertEquals(Outcome.DENIED, outcome("拒绝执行：命令不在白名单内").outcome)
        assertEquals(Outcome.ERROR, outcome("Shizuku 不可用：未运行").outcome)
        assertEquals(Outcome.ERROR, outcome("无法绑定 Shizuku 服务").outcome)
        assertEquals(Outcome.DENIED, ShizukuResult.classify("命令不在白名单").outcome)
        // A blank message classifies as ERROR.
        assertEquals(Outcome.ERROR, ShizukuResult.classify("  ").outcome)
        assertEquals("denied", ShizukuResult.classify("拒绝执行").auditResult)
    }

    @Test
    fun commandCrossesATransactionWithItsInterfaceToken() {
        val service = ShizukuCommandService()
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = service.transact(code, data, reply, flags)
        }
        val proxy = IShizukuCommand.Stub.asInterface(remote)
        // The proxy must not be the service object itself, otherwise no parcel would be written.
        assertFalse(proxy is ShizukuCommandService)
        // exec returns 0 for an allowed command and -1 for a refused one.
        assertEquals(0, proxy.exec(arrayOf("pm", "grant", "com.zalridex.whalepet", "android.permission.POST_NOTIFICATIONS")))
        assertEquals(-1, proxy.exec(arrayOf("rm", "-rf", "/")))
        assertEquals("exit=0", proxy.run(arrayOf("dumpsys", "deviceidle", "whitelist", "+com.zalridex.whalepet")))
        assertEquals("拒绝执行：命令不在白名单内", proxy.run(arrayOf("sh", "-c", "reboot")))

        // This parcel carries the arguments without the interface token. The test expects that to
        // come back as a SecurityException read from the reply.
        val untokened = Parcel.obtain().apply { writeStringArray(arrayOf("dumpsys", "deviceidle", "whitelist", "+com.zalridex.whalepet")) }
        val reply = Parcel.obtain()
        service.transact(IShizukuCommand.Stub.TRANSACTION_run, untokened, reply, 0)
        assertThrows(SecurityException::class.java) { reply.readException() }
    }
}

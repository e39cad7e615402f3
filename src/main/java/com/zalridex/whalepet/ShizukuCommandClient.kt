/*
 * Runs a whitelisted command through a Shizuku user service and returns its text, or a Chinese
 * error text when the whitelist, Shizuku's availability or permission, binding or the call itself
 * fails. The binder proxy is cached in the volatile command field. The connection callback fills
 * it, and a disconnect or a throwing call clears it, so the next run binds again.
 */
package com.zalridex.whalepet

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import rikka.shizuku.Shizuku
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 经 Shizuku 执行白名单命令：把 [ShizukuCommandService] 绑定为 Shizuku user service（shell 身份），
 * 再调用其 [IShizukuCommand.run]。返回的文本前缀由 [com.zalridex.whalepet.common.ShizukuOutcome] 分类。
 *
 * 会阻塞等待绑定，不可在主线程调用（连接回调投递到主线程）。
 */
object ShizukuCommandClient {

    private const val PERMISSION_REQUEST_CODE = 1
    private const val BIND_TIMEOUT_MS = 5_000L

    @Volatile
    private var command: IShizukuCommand? = null

    fun run(context: Context, args: List<String>): String {
        val argv = args.toTypedArray()
        if (!ShizukuCommandWhitelist.isAllowed(argv)) return "命令不在白名单内：${args.joinToString(" ")}"
        if (!Shizuku.pingBinder()) return "Shizuku 不可用：服务未运行"
        if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            // The permission request returns at once. This call reports "not authorized", and the
            // caller must call run again after the user answers.
            Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
            return "Shizuku 不可用：未授权，已请求授权"
        }
        val cmd = command ?: bind(context) ?: return "无法绑定 Shizuku 命令服务"
        return try {
            cmd.run(argv) ?: ""
        } catch (t: Throwable) {
            command = null
            "调用失败：${t.message ?: t.javaClass.simpleName}"
        }
    }

    private fun bind(context: Context): IShizukuCommand? {
        val connected = CountDownLatch(1)
        val args = Shizuku.UserServiceArgs(ComponentName(context.packageName, ShizukuCommandService::class.java.name))
            .processNameSuffix("shizuku_command")
            .version(1)
        Shizuku.bindUserService(args, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                command = IShizukuCommand.Stub.asInterface(binder)
                connected.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                command = null
            }
        })
        // Waits at most 5 s. On timeout the callback may still arrive later, but this call returns
        // whatever command holds now, which may be null and turns into the bind-failure text.
        connected.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        return command
    }
}

/*
 * Runs an argv-style command as a binder service stub, but only when ShizukuCommandWhitelist
 * accepts it. exec reports just the exit code, while run reports the exit code plus trimmed,
 * merged output. Both close stdin and read all output before waiting for the process.
 */
package com.zalridex.whalepet

import android.os.Process
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * [IShizukuCommand] 的实现：按白名单执行 shell 命令，返回退出码或带输出摘要的结果文本。
 */
class ShizukuCommandService : IShizukuCommand.Stub() {
    override fun exec(args: Array<String>): Int {
        // A rejected command and a failed launch both return -1, so callers cannot tell them
        // apart.
        if (!isAllowed(args)) return -1
        return try {
            val process = ProcessBuilder(*args)
                .redirectErrorStream(true)
                .start()
            process.outputStream.close()
            // The output is read and discarded so the child cannot block on a full pipe before
            // waitFor.
            process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
        } catch (_: Exception) {
            -1
        }
    }

    override fun run(args: Array<String>): String {
        if (!isAllowed(args)) return "拒绝执行：命令不在白名单内"
        return try {
            val process = ProcessBuilder(*args)
                .redirectErrorStream(true)
                .start()
            process.outputStream.close()
            val out = process.inputStream.bufferedReader().use { it.readText() }.trim()
            val code = process.waitFor()
            buildString {
                append("exit=").append(code)
                // Only the first 400 characters of the output are kept, giving for example "exit=0
                // | out: Success".
                if (out.isNotEmpty()) append(" | out: ").append(out.take(400))
            }
        } catch (t: Throwable) {
            "执行异常：${t.message ?: t.javaClass.simpleName}"
        }
    }

    private fun isAllowed(args: Array<String>): Boolean =
        ShizukuCommandWhitelist.isAllowed(args)

    override fun destroy() {
        // This kills the whole process hosting the service, not just one command.
        Process.killProcess(Process.myPid())
    }
}

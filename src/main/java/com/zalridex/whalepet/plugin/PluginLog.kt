/*
 * Appends plugin audit lines, each newline-terminated, to one file through MediaStoreLog, passing
 * a roll-over marker line.
 */
package com.zalridex.whalepet.plugin

import android.content.Context
import com.zalridex.whalepet.common.MediaStoreLog

/**
 * 插件专用滚动日志文件，存储委托 [MediaStoreLog]。
 */
object PluginLog {

    private const val FILE_NAME = "whale-plugins.log"

    fun append(ctx: Context, line: String) {
        MediaStoreLog.append(ctx, FILE_NAME, "$line\n", "=== audit log rolled over (max 1MB) ===")
    }

    fun filePath(): String = MediaStoreLog.pathOf(FILE_NAME)
}

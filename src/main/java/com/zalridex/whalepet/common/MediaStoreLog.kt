/*
 * Appends text logs to a named file in the public Download collection through MediaStore, on
 * Android 10 and later only. append encodes the text as UTF-8 and calls writeOnce. writeOnce gets
 * the file's Uri from ensureUri, reads the current size, and opens the stream in append or
 * truncate mode. If the write fails, append drops the cached Uri and tries once more. uriCache is
 * shared by append and size, which both hold the object's lock. Failures are swallowed and
 * reported as false or 0.
 */
package com.zalridex.whalepet.common

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * 通过 MediaStore 在公共 Download 目录落地日志文件（`Download/<文件名>`）。
 *
 * - **API < 29（Android 9 及以下）**：方法直接 no-op。
 *
 * 体积上限 [MAX_BYTES]，超出后本次写入用 "wt" 截断并在开头写一行 rolloverMark。
 */
object MediaStoreLog {

    /**
     * Checked before every write: 1,048,000 existing bytes plus 1,000 new bytes gives 1,049,000,
     * which is over 1,048,576, so that write truncates the file first.
     */
    private const val MAX_BYTES = 1 * 1024 * 1024L // 1 MB

    /**
     * Maps each file name to its resolved Uri. It is touched only by ensureUri, which runs only
     * inside the synchronized append and size.
     */
    private val uriCache = mutableMapOf<String, Uri>()

    /**
     * 追加写入。每次操作只用一次 Uri 流（写完立刻关闭），不长期持有流。
     *
     * **容错**：首次写入失败时清空该文件名的 URI 缓存并重试一次，仍失败则返回 false。
     */
    @Synchronized
    fun append(ctx: Context, fileName: String, text: String, rolloverMark: String): Boolean {
        // < Android 10 不走 MediaStore 路径，直接短路。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The second attempt repeats the Uri lookup from scratch, so a row deleted or renamed
        // outside the app can be found again or recreated.
        if (writeOnce(ctx, fileName, bytes, rolloverMark)) return true
        // 首次失败：缓存的 URI 可能已失效，清缓存后重试一次。
        uriCache.remove(fileName)
        return writeOnce(ctx, fileName, bytes, rolloverMark)
    }

    /** 单次写入（不做重试）。*/
    private fun writeOnce(
        ctx: Context, fileName: String, bytes: ByteArray, rolloverMark: String
    ): Boolean {
        return try {
            val uri = ensureUri(ctx, fileName) ?: return false
            // size is synchronized on the same object, and the lock is reentrant, so calling it
            // while append holds the lock does not block.
            val cur = size(ctx, fileName)
            val rollover = cur + bytes.size > MAX_BYTES
            // "wt" truncates the existing content, so after a rollover the file holds only the
            // marker line followed by this write.
            val mode = if (rollover) "wt" else "wa"
            ctx.contentResolver.openOutputStream(uri, mode)?.use { out ->
                if (rollover) out.write("${rolloverMark}\n".toByteArray(Charsets.UTF_8))
                out.write(bytes)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** 当前文件大小（不存在则 0）。< 29 直接 0。*/
    @Synchronized
    fun size(ctx: Context, fileName: String): Long {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0L
        return try {
            val u = ensureUri(ctx, fileName) ?: return 0L
            // Only the SIZE column is read; a null cursor or an empty result gives 0.
            ctx.contentResolver.query(u, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else 0L } ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }

    /** UI 用：显示某个日志的相对路径。*/
    fun pathOf(fileName: String): String = "${Environment.DIRECTORY_DOWNLOADS}/$fileName"

    /**
     * 取或建 Uri：
     *
     * - 先按 `DISPLAY_NAME LIKE "fileName%"` 且属于本包，查出同前缀的所有候选；
     * - 名字与 `fileName` 完全一致者优先，没有才选 date_added 最新的；
     * - 删除其余同前缀副本，再把胜出行重命名为 `fileName`；
     * - 无任何候选则 `insert` 新记录。
     */
    private fun ensureUri(ctx: Context, fileName: String): Uri? {
        // A cached Uri is returned without checking it; a stale one is only cleared after a failed
        // write in append.
        uriCache[fileName]?.let { return it }
        val resolver = ctx.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI

        // hits: (id, displayName, dateAdded)
        val hits = mutableListOf<Triple<Long, String, Long>>()
        try {
            resolver.query(
                collection,
                arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_ADDED
                ),
                // 只查本包拥有的记录。
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? AND ${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?",
                arrayOf("$fileName%", ctx.packageName),
                null
            )?.use { c ->
                while (c.moveToNext()) {
                    // SQL LIKE treats "_" and "%" as wildcards, so startsWith rechecks the literal
                    // prefix. For example, the pattern "a_b.log%" also matches "axb.log", and this
                    // check drops it.
                    val display = c.getString(1) ?: ""
                    if (display.startsWith(fileName)) {
                        hits.add(Triple(c.getLong(0), display, c.getLong(2)))
                    }
                }
            }
        } catch (_: Throwable) { return null }

        try {
            // An exact name match wins; otherwise the row with the newest date_added is kept.
            val target: Uri? = when {
                hits.isNotEmpty() -> {
                    // 优先选完全匹配 fileName 的；没有完全匹配才选 date_added 最新的。
                    val keep = hits.firstOrNull { it.second == fileName }
                        ?: hits.maxByOrNull { it.third }!!
                    // 删除其他同前缀副本，失败忽略。
                    hits.forEach {
                        if (it.first != keep.first) {
                            try { resolver.delete(ContentUris.withAppendedId(collection, it.first), null, null) } catch (_: Throwable) {}
                        }
                    }
                    // 若胜出者名字不是 fileName，尝试改名为 fileName；失败则沿用原名。
                    val keepUri = ContentUris.withAppendedId(collection, keep.first)
                    // Rows with longer names that share the prefix, such as "x.log (1)", are
                    // renamed back to fileName.
                    if (keep.second != fileName) {
                        try {
                            resolver.update(keepUri, android.content.ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                            }, null, null)
                        } catch (_: Throwable) { /* 改名失败：继续使用原记录 */ }
                    }
                    keepUri
                }
                else -> {
                    val values = android.content.ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    // insert can return null; then nothing is cached, and the callers report false
                    // or 0.
                    resolver.insert(collection, values)
                }
            }
            if (target != null) uriCache[fileName] = target
            return target
        } catch (_: Throwable) { return null }
    }
}

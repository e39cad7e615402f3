/*
 * Checks MediaStoreLog.append against Robolectric's media provider in the Downloads collection.
 * Each test seeds rows with insert, calls append once, then reads every remaining row back through
 * rows and compares display names with file contents. The expected maps cover rollover, where the
 * log restarts behind a marker line, and the removal of near-duplicate rows.
 */
package com.zalridex.whalepet.common

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Robolectric's media provider neither sets a row's owner nor updates its size: the tests do. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreLogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI

    private fun insert(name: String, size: Long) {
        val row = app.contentResolver.insert(downloads, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.MIME_TYPE, "text/plain")
            put(MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaColumns.OWNER_PACKAGE_NAME, app.packageName)
        })!!
        app.contentResolver.update(row, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.SIZE, size)
        }, null, null)
    }

    /** Display name to the text of the row's file. */
    private fun rows(): Map<String, String> =
        app.contentResolver.query(downloads, arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.DATA), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to File(c.getString(1)).readText() else null }.toMap()
        }

    @Test
    fun fullLogRestartsWithTheRolloverMark() {
        // The recorded size of 1,048,000 plus the 1,000-character line below gives 1,049,000
        // bytes, which append is expected to treat as full, so the old content is replaced rather
        // than extended.
        insert("roll.log", 1_048_000L)
        val line = "x".repeat(999) + "\n"
        assertTrue(MediaStoreLog.append(app, "roll.log", line, "=== rolled ==="))
        assertEquals(mapOf("roll.log" to "=== rolled ===\n$line"), rows())
    }

    @Test
    fun copyWithTheExactNameIsKeptAndTheOthersDeleted() {
        // Three rows share the base name, and only the exact match should survive.
        for (name in listOf("dup.log (1)", "dup.log", "dup.log.old")) insert(name, 0L)
        assertTrue(MediaStoreLog.append(app, "dup.log", "line\n", "=== rolled ==="))
        // rows keys its map by display name, so a single entry shows that the other two rows were
        // deleted and not just left empty.
        assertEquals(mapOf("dup.log" to "line\n"), rows())
    }
}


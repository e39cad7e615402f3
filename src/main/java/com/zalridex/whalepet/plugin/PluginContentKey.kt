package com.zalridex.whalepet.plugin

import java.security.MessageDigest

/**
 * Pure Kotlin, no Android APIs.
 *
 * Content key for a plugin's script: the script length plus a prefix of the
 * SHA-256 hex digest of the script text.
 */
object PluginContentKey {

    private const val HEX_PREFIX = 16

    fun of(script: String): String {
        // An empty script gets "0:" with no hash part.
        if (script.isEmpty()) return "0:"
        val digest = MessageDigest.getInstance("SHA-256").digest(script.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        // length counts UTF-16 chars, not UTF-8 bytes. 16 hex chars keep 64 of the 256 digest
        // bits.
        return "${script.length}:${hex.take(HEX_PREFIX)}"
    }
}

/*
 * Checks that Rhino code compiled under AndroidContextFactory has its generated classes translated
 * to dex, and that the loader is reset exactly once when the factory's call ends. It also checks
 * that the default factory's loader is an InMemoryAndroidClassLoader.
 */
package com.dalbevel.rhino_android

import com.android.dex.Dex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The JVM under Robolectric cannot run dex, so this factory's loader keeps the dex it is handed
 * and defines the same class from Rhino's class bytes.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidContextFactoryTest {
    private val dexed = mutableListOf<String>()
    private var resets = 0

    private inner class JvmLoader(parent: ClassLoader) : BaseAndroidClassLoader(parent) {
        override fun defineClass(name: String, data: ByteArray): Class<*> {
            // super.defineClass runs the dx translation and passes the dex to loadClass below. Its
            // return value is ignored, and the class actually returned is defined from the JVM
            // bytes.
            super.defineClass(name, data)
            return defineClass(name, data, 0, data.size)
        }
        override fun loadClass(dex: ByteArray, name: String): Class<*>? {
            dexed += Dex(dex).typeNames()
            return null
        }
        override fun reset() { resets++ }
    }

    @Test
    fun generatedClassesBecomeDexAndTheLoaderResetsOnRelease() {
        val cacheDir = RuntimeEnvironment.getApplication().cacheDir
        assertTrue(AndroidContextFactory(cacheDir).applicationClassLoader is InMemoryAndroidClassLoader)
        val factory = object : AndroidContextFactory(cacheDir) {
            override fun createClassLoader(parent: ClassLoader) = JvmLoader(parent)
        }
        val result = factory.call { cx ->
            cx.optimizationLevel = 9
            cx.evaluateString(cx.initStandardObjects(), "function twice(a) { return a * 2 }; twice(21)", "calc", 1, null)
        }
        assertEquals(42, (result as Number).toInt())
        // The script's source name "calc" shows up in the generated class names, which proves the
        // compiled script itself was dexed.
        assertTrue(dexed.toString(), dexed.any { it.startsWith("Lorg/mozilla/javascript/gen/calc") })
        assertEquals(1, resets)
    }
}

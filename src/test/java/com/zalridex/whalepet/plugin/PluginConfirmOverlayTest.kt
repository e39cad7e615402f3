/*
 * Exercises PluginConfirmOverlay.show, which adds a confirm window through the WindowManager and
 * reports one answer per request to its callback. answers collects those answers, and views reads
 * the windows held by Robolectric's WindowManager shadow. The tests cover each button, a second
 * request replacing the first, the timeout, and a context with no window service.
 */
package com.zalridex.whalepet.plugin

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.zalridex.whalepet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PluginConfirmOverlayTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Each entry holds the two flags and the reason, in the order the callback receives them.
     */
    private val answers = mutableListOf<Triple<Boolean, Boolean, ConfirmReason>>()

    private fun views(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views

    private fun show(context: Context = ctx) =
        PluginConfirmOverlay.show(context, "插件A", "打开网页：x") { a, r, reason -> answers += Triple(a, r, reason) }

    @Test
    fun buttonsAnswerAndCloseTheOverlay() {
        for (button in listOf(R.id.confirm_allow, R.id.confirm_always, R.id.confirm_deny)) {
            show()
            val view = views().single()
            // The text combines the plugin name and the request description passed to show.
            assertEquals("插件「插件A」请求：打开网页：x", view.findViewById<TextView>(R.id.confirm_text).text.toString())
            view.findViewById<View>(button).performClick()
            assertTrue(views().isEmpty())
        }
        assertEquals(
            listOf(
                Triple(true, false, ConfirmReason.ALLOWED),
                Triple(true, true, ConfirmReason.ALLOWED),
                Triple(false, false, ConfirmReason.USER_DENIED)
            ),
            answers
        )
    }

    @Test
    fun timeoutSupersedingAndNoOverlayDeny() {
        show()
        // Showing again while a request is still open answers the first request with SUPERSEDED at
        // once.
        show()
        assertEquals(listOf(Triple(false, false, ConfirmReason.SUPERSEDED)), answers)
        // Fifteen seconds of main-looper time is enough for the pending request to time out and
        // close its window.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals(Triple(false, false, ConfirmReason.TIMEOUT), answers.last())
        assertTrue(views().isEmpty())

        // A context whose window service is null gets UNAVAILABLE straight away, without any
        // window.
        show(object : ContextWrapper(ctx) {
            override fun getSystemService(name: String): Any? = if (name == Context.WINDOW_SERVICE) null else super.getSystemService(name)
        })
        assertEquals(Triple(false, false, ConfirmReason.UNAVAILABLE), answers.last())
    }
}

/*
 * Drives the app end to end under Robolectric. Clicks on MainActivity start and stop WhaleService,
 * and plugins are installed and granted through PluginManager. Effects are read back from the
 * shadowed overlay windows, notifications, toasts, started activities, vibrator and the download
 * audit log. Before each test a Shizuku server binder is attached and the plugin cache is cleared;
 * after it, stop() shuts the pet down if it is still running. waitFor alternates short sleeps with
 * main-looper idling until a condition holds.
 */
package com.zalridex.whalepet

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.provider.MediaStore
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalridex.whalepet.plugin.PluginManager
import com.zalridex.whalepet.plugin.ShizukuResult
import com.zalridex.whalepet.plugin.ShizukuResult.Outcome
import moe.shizuku.server.ShizukuServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import rikka.shizuku.Shizuku
import java.io.File
import java.util.concurrent.TimeUnit

/** The app as its user runs it: MainActivity's buttons, the pet service and the plugins it hosts. */
@RunWith(RobolectricTestRunner::class)
class WhalePetTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private var pet: ServiceController<WhaleService>? = null

    @Before
    fun launch() {
        // Attaches a server binder from the test harness so Shizuku calls have a server to reach.
        Shizuku.onBinderReceived(ShizukuServerStandIn(true), app.packageName)
        // Makes PluginManager read the plugin list afresh instead of reusing what an earlier test
        // left.
        PluginManager.invalidateCache()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        if (WhaleService.running) stopPet()
    }

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    /** btn_toggle, then the system's part: the service that the intent names is created. */
    private fun startPet(): WhaleService {
        click(R.id.btn_toggle)
        val intent = shadowOf(app).nextStartedService
        assertEquals(WhaleService::class.java.name, intent.component!!.className)
        // The click only records the intent. buildService creates the service from that same
        // intent and delivers one start command.
        pet = Robolectric.buildService(WhaleService::class.java, intent).create().startCommand(0, 1)
        return pet!!.get()
    }

    private fun stopPet() {
        click(R.id.btn_toggle)
        assertEquals(WhaleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // destroy runs WhaleService.onDestroy, which removes the overlays and clears running.
        pet!!.destroy()
    }

    private fun install(json: String, vararg caps: String) {
        val plugin = PluginManager.install(app, json)!!
        PluginManager.grant(app, plugin.id, caps.toList())
    }

    private fun views(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun overlay(id: Int): View? = views().firstNotNullOfOrNull { it.findViewById<View>(id) }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Allows a 10 s deadline. Each round sleeps 10 ms and then runs pending main-looper tasks,
        // where WhaleService posts its bubbles.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun waitForBubble(text: String) =
        waitFor("bubble \"$text\"") { (overlay(R.id.bubble_text) as TextView?)?.text?.toString() == text }

    private fun doubleTap() {
        val whale = overlay(R.id.whale_img)!!
        val t = SystemClock.uptimeMillis()
        // Actions 0 and 1 are ACTION_DOWN and ACTION_UP. Two 50 ms taps 100 ms apart fall inside
        // GestureDetector's double-tap window, so WhaleService sends "doubleTap".
        for ((action, at) in listOf(0 to 0L, 1 to 50L, 0 to 100L, 1 to 150L)) {
            whale.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 10f, 10f, 0))
        }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun clickItem(position: Int) = dialog().listView.performItemClick(null, position, position.toLong())

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        // Idling runs whatever the click posted to the main looper before the next step looks at
        // dialogs.
        ShadowLooper.idleMainLooper()
    }

    private fun notifications(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.count { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun toggleStartsAndStopsThePetWithItsPlugins() {
        assertTrue(app is WhalePetApp)
        install("""{"id":"hello","capabilities":["say"],"rules":[{"event":"appStart","actions":[{"type":"say","text":"早上好"}]}]}""", "say")
        val service = startPet()
        assertEquals(app.getString(R.string.stop_service), activity.findViewById<Button>(R.id.btn_toggle).text)
        assertEquals(app.getString(R.string.notif_title), shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(overlay(R.id.whale_img))
        // Advancing 1.5 s, well under the 4 s bubble lifetime, lets delayed work run without the
        // hide timer firing.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        waitForBubble("早上好")

        stopPet()
        assertFalse(WhaleService.running)
        // The elvis makes this null only when neither the whale nor a bubble overlay remains.
        assertNull(overlay(R.id.whale_img) ?: overlay(R.id.bubble_text))
        assertEquals(app.getString(R.string.start_service), activity.findViewById<Button>(R.id.btn_toggle).text)
    }

    @Test
    fun sampleInstalledFromThePluginManagerTalksOnDoubleTap() {
        startPet()
        click(R.id.btn_plugins)
        // With nothing installed the manager shows the empty message, and its positive button
        // installs the sample plugin.
        assertEquals(app.getString(R.string.plugin_empty), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("已安装：示例：基础互动", ShadowToast.getTextOfLatestToast())
        clickItem(0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(setOf("say"), PluginManager.granted(app, "sample-starter"))

        doubleTap()
        waitForBubble("别点那么快嘛～")
    }

    @Test
    fun pluginManagerInstallsTogglesAuthorizesRevokesAndDeletes() {
        // openPlugin opens the first plugin's menu. The following checks show rows 0 to 3 act as
        // toggle, authorize, revoke and delete.
        fun openPlugin() { click(R.id.btn_plugins); clickItem(0) }
        fun paste(json: String) {
            click(R.id.btn_plugins)
            press(AlertDialog.BUTTON_NEUTRAL)
            // The EditText sits in a wrapper inside the dialog's custom panel, hence the two
            // getChildAt(0) steps.
            val wrap = dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
            (wrap.getChildAt(0) as EditText).setText(json)
            press(AlertDialog.BUTTON_POSITIVE)
        }
        paste("{bad json")
        assertEquals(app.getString(R.string.plugin_install_failed), ShadowToast.getTextOfLatestToast())
        paste("""{"id":"p","name":"P","capabilities":["notify"]}""")
        // A valid paste opens a capability dialog. Confirming it with nothing checked shows
        // plugin_none_selected.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.plugin_none_selected), ShadowToast.getTextOfLatestToast())

        openPlugin()
        clickItem(0)
        assertFalse(PluginManager.loadAll(app).single().enabled)
        openPlugin()
        clickItem(1)
        // Row 0 of the authorize dialog is the declared "notify" capability; checking it and
        // confirming grants it.
        clickItem(0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(setOf("notify"), PluginManager.granted(app, "p"))
        openPlugin()
        clickItem(2)
        assertTrue(PluginManager.granted(app, "p").isEmpty())
        openPlugin()
        clickItem(3)
        assertEquals("确定删除插件「P」吗？", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(PluginManager.loadAll(app).isEmpty())
    }

    @Test
    fun ruleNotifiesOnBatteryLowOncePerCooldown() {
        install(
            """{"id":"rule","capabilities":["notify"],"rules":[
               {"event":"batteryLow","cooldownMs":60000,"actions":[{"type":"notify","title":"低电量","text":"快充电"}]},
               {"event":"doubleTap","actions":[{"type":"notify","title":"双击","text":"我"}]}]}""",
            "notify"
        )
        startPet()
        // Two broadcasts fall inside the 60000 ms cooldown, so only one "低电量" notification may
        // appear. The double-tap notification is awaited first, to show the events have been
        // handled.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        ShadowLooper.idleMainLooper()
        doubleTap()
        waitFor("the double tap's notification") { notifications("双击") == 1 }
        assertEquals(1, notifications("低电量"))
    }

    @Test
    fun changedScriptIsReloaded() {
        install("""{"id":"s","capabilities":["say"],"script":"on('doubleTap', function () { say('一'); });"}""", "say")
        startPet()
        doubleTap()
        waitForBubble("一")
        // Same id with a different script changes Plugin.scriptKey, and the next double tap must
        // answer with the new text.
        install("""{"id":"s","capabilities":["say"],"script":"on('doubleTap', function () { say('二'); });"}""", "say")
        doubleTap()
        waitForBubble("二")
    }

    @Test
    fun hostActionsReportWhatHappened() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so openUrl fails here.
        shadowOf(app).checkActivities(true)
        val notes = ComponentName("com.example.notes", "com.example.notes.Main")
        // Registers a launcher activity so getLaunchIntentForPackage resolves this package, while
        // "com.example.none" gets no launch intent.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = notes.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(notes)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            notes, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        install(
            """{"id":"h","capabilities":["say","vibrate","openApp","openUrl"],"script":"on('doubleTap', function () {
               say([vibrate(200), openApp('com.example.none'), openApp('com.example.notes'), openUrl('https://example.com/')].join()); });"}""",
            "say", "vibrate", "openApp", "openUrl"
        )
        // Always-allowed capabilities run without waiting for the confirmation overlay.
        PluginManager.setAlwaysAllowed(app, "h", "openApp")
        PluginManager.setAlwaysAllowed(app, "h", "openUrl")
        startPet()
        doubleTap()
        // Results in call order: vibrate ok, unknown package error, launcher app ok, URL error
        // because no browser resolves.
        waitForBubble("ok,error: 应用不存在,ok,error: 无法打开")
        assertEquals(200L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(notes.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun openUrlAsksFirstAndNeedsItsGrant() {
        install(
            """{"id":"u","capabilities":["say","openUrl"],"script":"on('doubleTap', function () { say(openUrl('https://example.com/')); });"}""",
            "say"
        )
        startPet()
        doubleTap()
        // openUrl is declared but only "say" is granted, so the call is denied without showing a
        // confirmation.
        waitForBubble("denied: 未授权 打开网页")
        assertNull(overlay(R.id.confirm_text))

        PluginManager.grant(app, "u", listOf("say", "openUrl"))
        // The first round allows and the second denies, so exactly one browser start is expected.
        for (answer in listOf(R.id.confirm_allow, R.id.confirm_deny)) {
            doubleTap()
            waitFor("the confirmation") { overlay(answer) != null }
            overlay(answer)!!.performClick()
        }
        waitFor("the browser") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://example.com/", shadowOf(app).nextStartedActivity.dataString)

        doubleTap()
        waitFor("the confirmation") { overlay(R.id.confirm_text) != null }
        // Stopping the pet while a confirmation is open must close it and start no activity.
        stopPet()
        assertNull(overlay(R.id.confirm_text))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun shizukuCommandRunsThroughThePetOnceAllowed() {
        install(
            """{"id":"z","capabilities":["say","shizuku"],"script":"on('doubleTap', function () {
               say(shizuku('appops', 'set', 'com.zalridex.whalepet', 'SYSTEM_ALERT_WINDOW', 'allow')); });"}""",
            "say", "shizuku"
        )
        startPet()
        doubleTap()
        waitFor("the confirmation") { overlay(R.id.confirm_always) != null }
        // After "always" is chosen, the second double tap runs the whitelisted command and its
        // "exit=0" reply appears as a bubble.
        overlay(R.id.confirm_always)!!.performClick()
        doubleTap()
        waitForBubble("exit=0")
    }

    @Test
    fun shizukuRefusesOtherCommandsAndAnswersWithoutShizuku() {
        val pet = startPet()
        assertEquals(
            ShizukuResult(Outcome.DENIED, "命令不在白名单内：rm -rf /"),
            ShizukuResult.from(pet.shizukuStructured(listOf("rm", "-rf", "/")))
        )
        // A null binder detaches Shizuku, so run returns its "Shizuku 不可用" text, which is
        // classified as ERROR.
        Shizuku.onBinderReceived(null, app.packageName)
        val result = ShizukuResult.from(pet.shizukuStructured("appops set com.zalridex.whalepet SYSTEM_ALERT_WINDOW allow".split(" ")))
        assertEquals(Outcome.ERROR, result.outcome)
        assertTrue(result.message, result.message.startsWith("Shizuku 不可用"))
    }

    private fun auditLines(pluginId: String): List<String> =
        app.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DATA),
            "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?", arrayOf("whale-plugins.log%"), null
        )!!.use { c -> if (c.moveToFirst()) File(c.getString(0)).readLines() else emptyList() }
            .filter { "[$pluginId] " in it }.map { it.substringAfter("[$pluginId] ") }

    @Test
    fun pluginActivityIsAuditedInTheDownloadLog() {
        install(
            """{"id":"a","capabilities":["say","openUrl"],"script":"on('doubleTap', function () { say('嗨'); openUrl('https://example.com/'); });
               on('doubleTap', function () { throw new Error('oops'); });"}""",
            "say"
        )
        install("""{"id":"r","rules":[{"event":"doubleTap","actions":[{"type":"log","text":"记一笔"},{"type":"dance"}]}]}""")
        startPet()
        // Loading writes two lines for "a": the grant and the script load.
        waitFor("the script's load") { auditLines("a").size == 2 }
        doubleTap()
        // The double tap adds three lines for "a" (the say call, the denied openUrl, the second
        // handler's error) and two for "r".
        waitFor("the double tap's lines") { auditLines("a").size == 5 && auditLines("r").size == 2 }
        PluginManager.setEnabled(app, "a", false)
        // Disabling, then deleting, appends the manage, revoke and delete lines listed below, in
        // that order.
        PluginManager.delete(app, "a")
        assertEquals(
            listOf(
                "grant 授权能力：say => ok",
                "load 脚本已加载 => ok",
                "call 说话：嗨 => ok",
                "call 打开网页：https://example.com/ => denied (未授权能力：打开网页)",
                "doubleTap 事件处理 => error (处理器抛出异常：Error: oops)",
                "manage 停用插件 => ok",
                "revoke 撤销全部授权 => ok",
                "manage 删除插件 => ok"
            ),
            auditLines("a")
        )
        // The rule plugin logs its "log" action and reports the unknown type "dance" as an error.
        assertEquals(listOf("call 记录：记一笔 => ok", "call 未知动作：dance => error (未知动作)"), auditLines("r"))
    }
}

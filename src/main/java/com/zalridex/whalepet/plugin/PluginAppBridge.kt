/*
 * Host abilities that plugins call. openUrl and openApp report whether an activity was started,
 * and shizukuStructured returns the command's text already classified.
 */
package com.zalridex.whalepet.plugin

import com.zalridex.whalepet.common.ShizukuOutcome

/** 宿主 App 为插件提供的能力，由宠物 service 实现，经 [PluginEntry.onServiceStart] 注入。 */
interface PluginAppBridge {
    fun say(text: String)
    fun notify(title: String, text: String)
    fun vibrate(ms: Long)
    fun openUrl(url: String): Boolean
    fun openApp(pkg: String): Boolean
    fun shizukuStructured(args: List<String>): ShizukuOutcome
}

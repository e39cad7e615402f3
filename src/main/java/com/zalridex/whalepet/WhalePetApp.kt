package com.zalridex.whalepet

import android.app.Application

import com.google.android.material.color.DynamicColors

/** 全局 Application：启用 Material You 动态取色。 */
class WhalePetApp : Application() {
    /**
     * DynamicColors is applied once here, before any Activity is created, so every Activity gets
     * the wallpaper palette.
     */
    override fun onCreate() {
        super.onCreate()
        // 🎨 启动时为全局 Activity 套用壁纸取色（设备支持时才生效）。
        DynamicColors.applyToActivitiesIfAvailable(this)
    }
}

/*
 * Start screen with two buttons. One starts or stops WhaleService and flips its own label to
 * match. The other opens the plugin manager through PluginEntry. onResume reads
 * WhaleService.running again, so the label catches up with any change made while the screen was
 * hidden.
 */
package com.zalridex.whalepet

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.zalridex.whalepet.plugin.PluginEntry

/** 启动页：放出/收回鲸鱼娘（[WhaleService]），打开插件管理。 */
class MainActivity : AppCompatActivity() {

    private lateinit var toggle: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toggle = findViewById(R.id.btn_toggle)
        toggle.setOnClickListener {
            val intent = Intent(this, WhaleService::class.java)
            // running 在 service 创建后才变，按钮文字按这次的操作直接切换。
            val start = !WhaleService.running
            // startForegroundService obliges the service to call startForeground soon after it is
            // created, and WhaleService does that in onCreate.
            if (start) startForegroundService(intent) else stopService(intent)
            showToggle(start)
        }
        findViewById<Button>(R.id.btn_plugins).setOnClickListener { PluginEntry.showManager(this) }
    }

    override fun onResume() {
        super.onResume()
        showToggle(WhaleService.running)
    }

    private fun showToggle(running: Boolean) =
        toggle.setText(if (running) R.string.stop_service else R.string.start_service)
}

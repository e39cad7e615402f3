/*
 * Builds the plugin management screens as a chain of AlertDialogs. `show` lists what
 * `PluginManager.loadAll` returns. Each row leads to an action menu, and that menu leads to the
 * enable toggle, capability grants, revoke or delete. Both install paths, the built-in sample and
 * pasted JSON, go through `installPluginJson`, which opens the grant dialog right after a
 * successful install. Every dialog works on the plugin snapshot taken when it opened and writes
 * changes back only through `PluginManager`, so an open list is not refreshed after a toggle or
 * delete.
 */
package com.zalridex.whalepet.plugin

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zalridex.whalepet.R

/** 插件管理 UI：列表 / 启停 / 授权 / 导入(粘贴或内置示例) / 撤销 / 删除。线程：主线程。 */
object PluginUi {

    // 内置入门示例：余额减少、低电量、双击时让宠物说一句话，只需 say 能力。
    private val SAMPLE_PLUGIN_JSON = """
        {
          "id": "sample-starter",
          "name": "示例：基础互动",
          "version": 1,
          "enabled": true,
          "capabilities": ["say"],
          "script": "on('balanceDecreased', function (c) { say('正在偷吃用户token...'); }); on('batteryLow', function (c) { say('电量告急…先待机一下下'); }); on('doubleTap', function (c) { say('别点那么快嘛～'); });"
        }
    """.trimIndent()

    /**
     * Plugins are loaded once when the dialog opens, and the list rows are built from that same
     * list.
     */
    fun show(activity: Activity) {
        val ctx: Context = activity
        val plugins = PluginManager.loadAll(ctx)
        val builder = AlertDialog.Builder(ctx)
            .setTitle(R.string.plugins_title)
            .setPositiveButton(R.string.plugin_install_sample) { _, _ ->
                installPluginJson(activity, SAMPLE_PLUGIN_JSON)
            }
            .setNeutralButton(R.string.plugin_install) { _, _ -> showPasteInstallDialog(activity) }
            .setNegativeButton(R.string.cancel, null)

        if (plugins.isEmpty()) {
            builder.setMessage(R.string.plugin_empty)
        } else {
            val labels = plugins.map { p ->
                val state = activity.getString(
                    if (p.enabled) R.string.plugin_state_on else R.string.plugin_state_off
                )
                val granted = PluginManager.granted(ctx, p.id)
                // A row shows the granted capabilities, not the declared ones, so a plugin that is
                // installed but not yet authorized shows the "none" text.
                val caps = if (granted.isEmpty()) activity.getString(R.string.plugin_caps_none)
                else granted.joinToString("、") { PluginCaps.label(it) }
                "${p.name}（$state）\n$caps"
            }.toTypedArray()
            // `labels` comes from mapping `plugins` in order, so `which` is also the index into
            // `plugins`.
            builder.setItems(labels) { _, which -> showPluginActions(activity, plugins[which]) }
        }
        builder.show()
    }

    private fun showPluginActions(activity: Activity, p: Plugin) {
        val ctx: Context = activity
        // The order of this array must match the `when (which)` branches below: 0 toggles, 1
        // authorizes, 2 revokes and 3 deletes.
        val items = listOf(
            activity.getString(if (p.enabled) R.string.plugin_disable else R.string.plugin_enable),
            activity.getString(R.string.plugin_authorize),
            activity.getString(R.string.plugin_revoke),
            activity.getString(R.string.confirm_delete)
        ).toTypedArray()
        AlertDialog.Builder(ctx)
            .setTitle(p.name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        PluginManager.setEnabled(ctx, p.id, !p.enabled)
                        // `p.enabled` still holds the value from before the toggle. If it was
                        // true, the plugin has just been turned off, so the toast shows the off
                        // label, which is the new state.
                        Toast.makeText(
                            ctx,
                            if (p.enabled) R.string.plugin_state_off else R.string.plugin_state_on,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    1 -> authorizePlugin(activity, p)
                    2 -> {
                        PluginManager.revokeAll(ctx, p.id)
                        Toast.makeText(ctx, R.string.plugin_revoke, Toast.LENGTH_SHORT).show()
                    }
                    3 -> confirmDeletePlugin(activity, p)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** 逐项授权(多选)。清单声明的能力才可勾；敏感能力仍由引擎执行时再确认。 */
    private fun authorizePlugin(activity: Activity, p: Plugin) {
        val ctx: Context = activity
        // Only capabilities declared in the plugin's manifest can be offered. A plugin that
        // declares none gets a toast and no dialog.
        val declared = p.capabilities.toList()
        if (declared.isEmpty()) {
            Toast.makeText(ctx, R.string.plugin_caps_none, Toast.LENGTH_SHORT).show()
            return
        }
        val labels = declared.map { c ->
            val hint = if (c in PluginCaps.SENSITIVE) "（敏感：每次执行需确认）" else ""
            PluginCaps.label(c) + hint
        }.toTypedArray()
        val current = PluginManager.granted(ctx, p.id)
        // Each box starts checked if that capability is already granted. The listener updates this
        // array in place, and the save button reads it.
        val checked = BooleanArray(declared.size) { declared[it] in current }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.plugin_authorize)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.save) { _, _ ->
                val granted = declared.filterIndexed { i, _ -> checked[i] }
                // With nothing selected, `grant` is not called, so this dialog leaves the stored
                // grants as they were. Removing them goes through revoke in the action menu.
                if (granted.isEmpty()) {
                    Toast.makeText(ctx, R.string.plugin_none_selected, Toast.LENGTH_SHORT).show()
                } else {
                    // Only the checked subset of the declared capabilities is passed. For example,
                    // if the declared capabilities are [say, vibrate] and only say is checked,
                    // then [say] is granted.
                    PluginManager.grant(ctx, p.id, granted)
                    Toast.makeText(
                        ctx,
                        activity.getString(
                            R.string.plugin_authorized,
                            granted.joinToString("、") { PluginCaps.label(it) }
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmDeletePlugin(activity: Activity, p: Plugin) {
        // Deletion happens only from the positive button. Cancelling or dismissing the dialog
        // leaves the plugin in place.
        AlertDialog.Builder(activity)
            .setTitle(R.string.plugin_delete_title)
            .setMessage(activity.getString(R.string.plugin_delete_msg, p.name))
            .setPositiveButton(R.string.confirm_delete) { _, _ ->
                PluginManager.delete(activity, p.id)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** 粘贴插件 JSON 安装。 */
    private fun showPasteInstallDialog(activity: Activity) {
        val ctx: Context = activity
        val input = EditText(ctx).apply {
            hint = activity.getString(R.string.plugin_install_hint)
            minLines = 6
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
        }
        // Converts 20 dp to pixels. At density 2.0 this gives 40 px on the sides and 20 px on top,
        // with no bottom padding.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val wrap = FrameLayout(ctx).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.plugins_title)
            .setView(wrap)
            .setPositiveButton(R.string.plugin_install) { _, _ ->
                installPluginJson(activity, input.text.toString())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun installPluginJson(activity: Activity, json: String) {
        val ctx: Context = activity
        // A null result from `install` is the only failure signal used here, and it gets a long
        // toast.
        val plugin = PluginManager.install(ctx, json)
        if (plugin == null) {
            Toast.makeText(ctx, R.string.plugin_install_failed, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(
                ctx,
                activity.getString(R.string.plugin_installed, plugin.name),
                Toast.LENGTH_SHORT
            ).show()
            // Installing leads straight into authorization, so a new plugin can be given its
            // declared capabilities right away. The sample declares only `say`.
            authorizePlugin(activity, plugin)
        }
    }
}

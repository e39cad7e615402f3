package com.zalridex.whalepet

/**
 * 通过 Shizuku 执行 shell 时的命令白名单（朴素字符串匹配，非 AST 拆解）。
 * 仅允许宠物 App 或 Debug 包名相关的固定 shell 片段，避免把任意指令直接交给高权限进程。
 */
object ShizukuCommandWhitelist {

    /** 允许的应用包名（含 debug 后缀） */
    val ALLOWED_PACKAGES: Set<String> = setOf(
        "com.zalridex.whalepet",
        "com.zalridex.whalepet.debug"
    )

    /**
     * @return true 当前仅允许 appops / pm grant / deviceidle 白名单的三个固定产品形态
     */
    fun isAllowed(args: Array<String>): Boolean {
        // 1) 悬浮窗：appops set <pkg> SYSTEM_ALERT_WINDOW allow
        if (args.size == 5) {
            // Exact positional matching: extra spaces, flags or reordered arguments change the
            // count or a token and are rejected.
            return args[0] == "appops" &&
                args[1] == "set" &&
                args[2] in ALLOWED_PACKAGES &&
                args[3] == "SYSTEM_ALERT_WINDOW" &&
                args[4] == "allow"
        }
        // 2) 通知：pm grant <pkg> android.permission.POST_NOTIFICATIONS
        if (args.size == 4) {
            val byNotification = args[0] == "pm" &&
                args[1] == "grant" &&
                args[2] in ALLOWED_PACKAGES &&
                args[3] == "android.permission.POST_NOTIFICATIONS"
            // A four-argument command that is not the notification grant falls through to the
            // deviceidle check.
            if (byNotification) return true

            // 3) 电池白名单：dumpsys deviceidle whitelist +<pkg>
            if (args[0] == "dumpsys" && args[1] == "deviceidle" && args[2] == "whitelist") {
                val tok = args[3]
                // Only adding is allowed; a token like "-com.zalridex.whalepet", which would remove
                // the package, is rejected.
                if (!tok.startsWith("+")) return false
                val target = tok.removePrefix("+")
                if (target in ALLOWED_PACKAGES) return true
            }
        }
        // Any other argument count, including an empty array, is refused.
        return false
    }
}

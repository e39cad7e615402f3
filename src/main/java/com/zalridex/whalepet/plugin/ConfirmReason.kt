/*
 * Lists the six ways a sensitive-capability confirmation can end; auditText maps each one to the
 * Chinese reason written in the audit log.
 */
package com.zalridex.whalepet.plugin

/** 敏感权能确认的结束原因。 */
enum class ConfirmReason {
    ALLOWED, USER_DENIED, TIMEOUT, SUPERSEDED, SERVICE_STOPPED, UNAVAILABLE;

    /** 审计日志里的原因文字。 */
    fun auditText(): String = when (this) {
        ALLOWED -> "用户允许"
        USER_DENIED -> "用户拒绝"
        TIMEOUT -> "确认超时"
        SUPERSEDED -> "被新的确认弹窗顶替"
        SERVICE_STOPPED -> "宿主已停用"
        UNAVAILABLE -> "确认弹窗不可用"
    }
}

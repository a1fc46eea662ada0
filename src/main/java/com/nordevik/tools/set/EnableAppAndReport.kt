/*
 * Completes one unfreeze: the boolean from execShell picks the message sent to onResult, and
 * onReload runs only on success.
 */
package com.nordevik.tools.set

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解冻：在 IO 上执行 `pm enable`，随后清除进行中状态并报告结果，成功时刷新列表。 */
internal suspend fun enableAppAndReport(
    onResult: (String) -> Unit,
    app: AppEntry,
    onReload: () -> Unit,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    working: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) {
        execShell("pm enable ${app.packageName}", hasRoot, hasShizuku)
    }
    // Reset in both outcomes and before any callback runs.
    working.value = null
    if (ok) {
        onResult("已解冻 ${app.appName}")
        onReload()
    } else {
        onResult("解冻失败，请检查权限")
    }
}

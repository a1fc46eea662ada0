/*
 * Force-stops the process's package on the IO dispatcher, toasts the outcome using the app name,
 * and reloads the process list only on success.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stopProcessAction(
    proc: ProcessInfo,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    toast: (String) -> Unit,
    working: MutableState<String?>,
    context: Context,
    processes: MutableState<List<ProcessInfo>>,
    loading: MutableState<Boolean>,
) {
    val ok = withContext(Dispatchers.IO) {
        forceStopPackage(proc, hasRoot, hasShizuku)
    }
    // Cleared before checking the result, so a failed stop also releases the busy marker.
    working.value = null
    if (!ok) {
        toast("停止失败，请检查权限")
        return
    }
    toast("已停止：${proc.appName}")
    reloadProcesses(context, processes, loading)
}

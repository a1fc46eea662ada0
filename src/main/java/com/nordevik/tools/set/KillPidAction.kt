/*
 * Kills a process by PID on the IO dispatcher, toasts the outcome, and reloads the process list
 * only when the kill succeeded.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun killPidAction(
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
        killPidCall(proc, hasRoot, hasShizuku)
    }
    // Cleared before the result check, so the busy marker is dropped on failure too.
    working.value = null
    if (!ok) {
        toast("强杀失败")
        return
    }
    toast("已强杀 PID ${proc.pid}")
    reloadProcesses(context, processes, loading)
}

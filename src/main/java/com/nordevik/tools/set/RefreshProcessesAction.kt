/*
 * Refresh entry point that delegates unchanged to reloadProcesses with the same state holders.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun refreshProcessesAction(
    context: Context,
    processes: MutableState<List<ProcessInfo>>,
    loading: MutableState<Boolean>,
) {
    reloadProcesses(context, processes, loading)
}

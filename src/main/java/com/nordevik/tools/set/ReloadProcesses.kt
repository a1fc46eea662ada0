/*
 * Stores freshly loaded processes, then clears the loading flag after the list is assigned.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun reloadProcesses(
    context: Context,
    processes: MutableState<List<ProcessInfo>>,
    loading: MutableState<Boolean>,
) {
    processes.value = loadRunningProcesses(context)
    loading.value = false
}

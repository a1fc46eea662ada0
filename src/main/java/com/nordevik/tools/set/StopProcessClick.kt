/*
 * Click handler that marks the process's package as busy, then launches stopProcessAction in the
 * given scope, which clears that marker and reloads the list on success. Implementing () -> Unit
 * lets an instance serve as a plain no-argument callback.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StopProcessClick(
    private val proc: ProcessInfo,
    private val scope: CoroutineScope,
    private val working: MutableState<String?>,
    private val toast: (String) -> Unit,
    private val hasRoot: Boolean,
    private val hasShizuku: Boolean,
    private val context: Context,
    private val processes: MutableState<List<ProcessInfo>>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set synchronously, so the busy marker shows before the coroutine runs.
        working.value = proc.packageName
        scope.launch {
            stopProcessAction(
                proc = proc,
                hasRoot = hasRoot,
                hasShizuku = hasShizuku,
                toast = toast,
                working = working,
                context = context,
                processes = processes,
                loading = loading
            )
        }
    }
}

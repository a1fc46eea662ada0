/*
 * Packages an unfreeze click as a () -> Unit object, and each invocation launches its own
 * coroutine in scope.
 */
package com.nordevik.tools.set

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 解冻按钮点击逻辑：标记该包名为进行中，然后启动协程交给 [enableAppAndReport] 执行解冻。
 */
private class FreezeClickAction(
    private val app: AppEntry,
    private val scope: CoroutineScope,
    private val working: MutableState<String?>,
    private val onResult: (String) -> Unit,
    private val onReload: () -> Unit,
    private val hasRoot: Boolean,
    private val hasShizuku: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Marked before launching so the busy state shows at once, and enableAppAndReport later
        // resets it to null.
        working.value = app.packageName
        scope.launch {
            enableAppAndReport(onResult, app, onReload, hasRoot, hasShizuku, working)
        }
    }
}

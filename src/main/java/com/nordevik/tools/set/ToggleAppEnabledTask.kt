/*
 * Flips an app's enabled state by running a pm shell command on the IO dispatcher, then calls the
 * reload and dismiss callbacks in that order.
 */
package com.nordevik.tools.set

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToggleAppEnabledTask(
    private val app: AppEntry,
    private val onReload: () -> Unit,
    private val onDismiss: () -> Unit,
    private val hasRoot: Boolean,
    private val hasShizuku: Boolean,
) {
    suspend fun run() {
        // Freeze an enabled app for user 0, otherwise re-enable it
        val cmd = if (app.isEnabled) {
            "pm disable-user --user 0 ${app.packageName}"
        } else {
            "pm enable ${app.packageName}"
        }
        // The callbacks run only after the shell call returns, back on the caller's dispatcher.
        withContext(Dispatchers.IO) { execShell(cmd, hasRoot, hasShizuku) }
        onReload()
        onDismiss()
    }
}

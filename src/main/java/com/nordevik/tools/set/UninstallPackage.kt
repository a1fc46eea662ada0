/*
 * Uninstalls the package for user 0 through execShell on the IO dispatcher, then reports the
 * outcome through onAction.
 */
package com.nordevik.tools.set

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uninstallPackage(onAction: (String) -> Unit, result: ScanResult, hasRoot: Boolean, hasShizuku: Boolean) {
    val ok = withContext(Dispatchers.IO) {
        execShell(
            "pm uninstall --user 0 " + result.packageName,
            hasRoot,
            hasShizuku
        )
    }
    // This runs back on the caller's context, because withContext returns there before onAction is
    // called.
    onAction(if (ok) "已卸载 ${result.appName}" else "卸载失败")
}

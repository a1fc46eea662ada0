/*
 * Disables the package on the IO dispatcher, then passes onAction a success message naming the
 * app, or a failure message.
 */
package com.nordevik.tools.set

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun freezePackage(onAction: (String) -> Unit, result: ScanResult, hasRoot: Boolean, hasShizuku: Boolean) {
    val ok = withContext(Dispatchers.IO) {
        disablePackage(result, hasRoot, hasShizuku)
    }
    onAction(if (ok) "已冻结 ${result.appName}" else "冻结失败")
}

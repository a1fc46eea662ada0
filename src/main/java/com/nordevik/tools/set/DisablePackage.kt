/*
 * Builds a pm disable-user command for user 0 and returns execShell's Boolean result.
 */
package com.nordevik.tools.set

fun disablePackage(result: ScanResult, hasRoot: Boolean, hasShizuku: Boolean): Boolean {
    return execShell(
        "pm disable-user --user 0 " + result.packageName,
        hasRoot,
        hasShizuku
    )
}

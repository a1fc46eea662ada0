/*
 * Force-stops the process's package via an am force-stop shell command.
 */
package com.nordevik.tools.set

internal fun forceStopPackage(proc: ProcessInfo, hasRoot: Boolean, hasShizuku: Boolean): Boolean {
    val cmd = "am force-stop ${proc.packageName}"
    return execShell(cmd, hasRoot, hasShizuku)
}

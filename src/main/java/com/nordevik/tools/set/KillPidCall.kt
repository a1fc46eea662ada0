/*
 * Sends kill -9 for the process's PID through execShell.
 */
package com.nordevik.tools.set

internal fun killPidCall(proc: ProcessInfo, hasRoot: Boolean, hasShizuku: Boolean): Boolean {
    val cmd = "kill -9 ${proc.pid}"
    return execShell(cmd, hasRoot, hasShizuku)
}

/*
 * Uninstalls the hit's package for user 0 through execShell on the IO dispatcher, sets a success
 * or failure toast from the returned flag, clears blackHit, then reruns performScan with the same
 * states.
 */
package com.nordevik.tools.set

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uninstallAndRescan(hit: ScanResult, hasRoot: Boolean, hasShizuku: Boolean, toast: MutableState<String>, blackHit: MutableState<ScanResult?>, loading: MutableState<Boolean>, context: Context, whitelist: MutableState<Set<String>>, blacklist: MutableState<Set<String>>, results: MutableState<List<ScanResult>>) {
    val ok = withContext(Dispatchers.IO) { execShell("pm uninstall --user 0 ${hit.packageName}", hasRoot, hasShizuku) }
    // The rescan runs whether or not the uninstall succeeded.
    toast.value = if (ok) "已卸载：${hit.appName}" else "卸载失败"; blackHit.value = null; performScan(loading, context, whitelist, blacklist, results, blackHit, hasRoot, hasShizuku, toast)
}

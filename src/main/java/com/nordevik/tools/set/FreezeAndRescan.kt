package com.nordevik.tools.set

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun freezeAndRescan(hit: ScanResult, hasRoot: Boolean, hasShizuku: Boolean, toast: MutableState<String>, blackHit: MutableState<ScanResult?>, loading: MutableState<Boolean>, context: Context, whitelist: MutableState<Set<String>>, blacklist: MutableState<Set<String>>, results: MutableState<List<ScanResult>>) {
    // The freeze runs on the IO dispatcher, and its result picks the toast. blackHit is cleared and
    // scan reruns so results reflect the frozen app.
    val ok = withContext(Dispatchers.IO) { disablePackage(hit, hasRoot, hasShizuku) }; toast.value = if (ok) "已冻结：${hit.appName}" else "冻结失败"; blackHit.value = null; performScan(loading, context, whitelist, blacklist, results, blackHit, hasRoot, hasShizuku, toast)
}

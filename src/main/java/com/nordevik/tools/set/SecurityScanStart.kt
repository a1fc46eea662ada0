/*
 * Gates a security scan on a permission flag and forwards the shared Compose state holders
 * unchanged to performScan.
 */
package com.nordevik.tools.set

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun startScan(
    allowScan: Boolean,
    isScanning: MutableState<Boolean>,
    appContext: Context,
    whitelist: MutableState<Set<String>>,
    blacklist: MutableState<Set<String>>,
    scanResults: MutableState<List<ScanResult>>,
    blackHit: MutableState<ScanResult?>,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    message: MutableState<String>
) {
    // When scanning is not allowed, returns without touching isScanning, the results or the
    // message.
    if (!allowScan) return
    performScan(
        isScanning,
        appContext,
        whitelist,
        blacklist,
        scanResults,
        blackHit,
        hasRoot,
        hasShizuku,
        message
    )
}

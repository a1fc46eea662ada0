/*
 * Wraps quickScan as a suspend callable bound to one Context.
 */
package com.nordevik.tools.set

import android.content.Context

/** 后台快速检测任务 */
private class QuickScanTask(private val context: Context) {
    suspend operator fun invoke(): Triple<Int, Boolean, List<ThreatItem>> = quickScan(context)
}

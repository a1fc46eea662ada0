package com.nordevik.tools.set

import android.graphics.drawable.Drawable

/** 安全扫描中一个应用的结论。 */
data class ScanResult(
    val packageName: String,
    val appName: String,
    val isOfficial: Boolean,
    val level: RiskLevel,
    val score: Int,
    val reasons: List<String>,
    val icon: Drawable?
)

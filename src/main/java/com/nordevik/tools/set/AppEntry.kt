package com.nordevik.tools.set

import android.graphics.drawable.Drawable

/**
 * 某个已安装应用的展示模型。
 */
data class AppEntry(
    val packageName: String,
    val appName: String,
    val versionName: String,
    val versionCode: Long,
    val isSystem: Boolean,
    val isEnabled: Boolean,
    val installTime: Long,
    val updateTime: Long,
    val apkSize: Long,
    // 应用图标，可能为 null。
    val icon: Drawable?
)

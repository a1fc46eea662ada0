package com.nordevik.tools.set

import android.graphics.drawable.Drawable

/**
 * 应用列表项使用的轻量级实体：只含包名、名称与图标。
 */
data class AppBrief(
    val packageName: String,
    val appName: String,
    val icon: Drawable?
)

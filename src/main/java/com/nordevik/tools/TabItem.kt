package com.nordevik.tools

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * ──────────────────────────────────────────
 *  底部导航项数据类
 * ──────────────────────────────────────────
 */
data class TabItem(
    val title: String,
    val icon: ImageVector
)

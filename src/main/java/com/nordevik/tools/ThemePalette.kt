package com.nordevik.tools

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * ──────────────────────────────────────────────────────────────
 *  主题调色盘  ——  集中管理视觉参数
 * ──────────────────────────────────────────────────────────────
 */
data class ThemePalette(
    // ── 整体背景 ──────────────────────────────
    val backgroundBrush: Brush,

    // ── 卡片 ───────────────────────────────────
    val cardColor: Color,
    val cardCorner: Dp,
    /** null = 无边框 */
    val cardBorderColor: Color?,
    val cardShadowElevation: Dp,
    val cardShadowColor: Color,

    // ── 文字 ───────────────────────────────────
    val primaryText: Color,
    val secondaryText: Color,

    // ── 强调色 ─────────────────────────────────
    val accentColor: Color,

    // ── 分割线 / 边框 ──────────────────────────
    val divider: Color
)

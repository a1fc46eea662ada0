/*
 * Builds a reusable composable lambda that draws the auto-mirrored back-arrow icon, tinted with
 * the palette's primary text color.
 */
package com.nordevik.tools.set

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.nordevik.tools.ThemePalette

/**
 * Returns the lambda instead of drawing it, so callers can pass it where a composable slot is
 * expected.
 */
internal fun BackIconContent(
    palette: ThemePalette
): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = palette.primaryText
    )
}

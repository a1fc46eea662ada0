/*
 * Semibold label text in the palette's accent color; as a RowScope extension it can only be called
 * inside a Row scope, such as a button's content.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.nordevik.tools.ThemePalette

@Composable fun RowScope.FreezeButtonLabel(palette: ThemePalette) { Text("冻结应用", color = palette.accentColor, fontWeight = FontWeight.SemiBold) }

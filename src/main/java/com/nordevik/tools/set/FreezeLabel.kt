/*
 * Shows a fixed semibold freeze caption in the row, coloured by the theme palette's accent instead
 * of a hard-coded colour.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.nordevik.tools.ThemePalette

@Composable
fun RowScope.FreezeLabel(palette: ThemePalette) {
    Text("冻结", color = palette.accentColor, fontWeight = FontWeight.SemiBold)
}

/*
 * Supplies a button's row content as a composable object, with fixed text tinted in the palette's
 * accent colour.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.nordevik.tools.ThemePalette

class CloseButtonLabel(val palette: ThemePalette) {
    @Composable
    operator fun RowScope.invoke() {
        Text("关闭", color = palette.accentColor)
    }
}

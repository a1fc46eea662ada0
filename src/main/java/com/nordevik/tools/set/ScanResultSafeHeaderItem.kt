/*
 * Draws the header for the safeList section: semibold 13sp text with the entry count and 4dp
 * vertical padding, colored from the palette.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.ThemePalette

internal class ScanResultSafeHeaderItem(
    private val safeList: List<ScanResult>,
    private val palette: ThemePalette
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = "其他安全应用 (${safeList.size})",
            modifier = Modifier.padding(vertical = 4.dp),
            color = palette.secondaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

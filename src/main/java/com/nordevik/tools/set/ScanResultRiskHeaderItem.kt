/*
 * Draws the header for the riskApps section: bold 14sp text with the entry count and 4dp vertical
 * padding, colored from the supplied palette.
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

internal class ScanResultRiskHeaderItem(
    private val riskApps: List<ScanResult>,
    private val palette: ThemePalette
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = "风险应用 (${riskApps.size})",
            modifier = Modifier.padding(vertical = 4.dp),
            color = palette.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

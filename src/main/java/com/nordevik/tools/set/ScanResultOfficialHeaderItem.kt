/*
 * Draws the header for the officialApps section: bold 14sp text showing the list's count, with 4dp
 * vertical padding.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ScanResultOfficialHeaderItem(
    private val officialApps: List<ScanResult>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = "✓ 官方认证 (${officialApps.size})",
            modifier = Modifier.padding(vertical = 4.dp),
            color = Color(0xFF2196F3),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

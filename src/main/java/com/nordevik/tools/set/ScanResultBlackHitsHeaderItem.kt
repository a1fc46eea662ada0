/*
 * Draws the header for the blackHits section of a lazy list: bold 14sp text showing the entry
 * count, with 4dp vertical padding.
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

internal class ScanResultBlackHitsHeaderItem(
    private val blackHits: List<ScanResult>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = "⚠ 高危名单命中 (${blackHits.size})",
            modifier = Modifier.padding(vertical = 4.dp),
            color = Color(0xFFFF5252),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

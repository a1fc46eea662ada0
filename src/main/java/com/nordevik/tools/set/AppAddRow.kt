/*
 * Draws one row with the app name above its monospaced package name and an action label at the
 * end. The inList flag passed in chooses both the label and which callback a tap runs. The row
 * keeps no state of its own, so the caller must pass a new inList value before the label changes.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.currentPalette

/**
 * One search result of a list manager: name and package, then 添加, or 移除 when it is already in
 * the list.
 */
@Composable
internal fun AppAddRow(brief: AppBrief, inList: Boolean, onAdd: () -> Unit, onRemove: () -> Unit) {
    val palette = currentPalette()
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = brief.appName, color = palette.primaryText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(text = brief.packageName, color = palette.secondaryText, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        // Red for 移除 and the accent colour for 添加. clickable comes before padding, so the padded
        // area around the short label also takes the tap.
        Text(
            text = if (inList) "移除" else "添加",
            color = if (inList) Color(0xFFFF5252) else palette.accentColor,
            fontSize = 12.sp,
            modifier = Modifier
                .clickable { if (inList) onRemove() else onAdd() }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}

/*
 * Renders one row of a lazy list of flagged apps. The caller passes a row index, the element at
 * that index is cast to ThreatItem, and its icon, app name and package name are laid out in a row
 * using colors from the shared palette.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.nordevik.tools.ThemePalette

/** 威胁应用列表项：图标（或占位块）+ 应用名 + 包名 */
class ItemsContent(private val items: List<Any?>, private val palette: ThemePalette) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The list is untyped, so each element must be a ThreatItem; any other value, or an index
        // outside 0 until items.size, throws.
        val item = items[i] as ThreatItem
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The drawable is rasterized to a 64x64 bitmap on every composition and shown at 32dp;
            // without an icon, a translucent red square of the same size keeps the text aligned.
            if (item.icon != null) { Image(bitmap = item.icon.toBitmap(64, 64).asImageBitmap(), contentDescription = null, modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp))) }
            else { Box(modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFFF5252).copy(alpha = 0.15f))) }
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column all the width left after the 32dp icon and 10dp
            // spacer; maxLines = 1 keeps every row two text lines tall.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.appName, color = palette.primaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(item.packageName, color = palette.secondaryText, fontSize = 10.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
            }
        }
    }
}

/*
 * Builds the home tab: a remembered list of three tool entries, each a title, subtitle and icon,
 * shown as a lazy list under a page title and a section heading. Every row is drawn by one
 * item-content object built from that list and the open callback, and called with the row's index.
 * ToolCardContent lays out a card body from an icon, a title and a subtitle.
 */
package com.nordevik.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 首页：工具列表。The titles are the names MainApp matches to open a tool.
 */
@Composable
fun HomePage(onOpenTool: (String) -> Unit) {
    // Remembered without keys, so the list keeps one identity for as long as HomePage stays
    // composed, and the remember keyed on it below is not rebuilt on every recomposition.
    val tools = remember {
        listOf(
            Triple("系统信息", "设备、处理器、内存、存储与电池信息", Icons.Filled.Info),
            Triple("应用管理", "查看已安装应用详情，冻结与解冻", Icons.AutoMirrored.Filled.List),
            Triple("安全模式", "扫描风险应用，进程管理与防御设置", Icons.Filled.Lock)
        )
    }
    // Keyed on both inputs, so only a new onOpenTool instance from the caller rebuilds the item
    // content; otherwise the same object is reused across recompositions.
    val itemContent = remember(tools, onOpenTool) { ToolItemContent(tools, onOpenTool) }

    AppBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { AppTitleText("环域工具箱") }
            item { AppSectionText("工具") }
            // The key lambda casts an element to Triple and uses its title. LazyColumn keys must
            // be unique, so two tools with the same title would clash. Every row shares the
            // content type "tool".
            items(
                count = tools.size,
                key = ItemKeyFunction({ (it as Triple<*, *, *>).first!! }, tools),
                contentType = ItemContentTypeFunction({ "tool" }, tools)
            ) { index ->
                itemContent(this, index)
            }
        }
    }
}

@Composable
fun ToolCardContent(icon: ImageVector, title: String, subtitle: String) {
    val palette = currentPalette()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A 44 dp rounded tile filled with the accent colour at 12% alpha, with the 24 dp icon
        // centred on it in the full accent colour.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.accentColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null because the title next to the icon already names the
            // tool.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = palette.accentColor)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left over after the tile, the spacer and the
        // chevron, which keeps the chevron at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = palette.secondaryText, fontSize = 12.sp)
        }
        Text("›", color = palette.secondaryText, fontSize = 18.sp)
    }
}

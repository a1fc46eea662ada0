/*
 * Renders one tool entry of a lazy list as a clickable card that reports the item's title when
 * tapped.
 */
package com.nordevik.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

internal class ToolItemContent(
    private val items: List<Triple<String, String, ImageVector>>,
    private val onOpenTool: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (title, subtitle, icon) = items[index]
        // Remembering keyed on the callback and title keeps the same click lambda across
        // recompositions until either changes.
        val onClick = remember(onOpenTool, title) { { onOpenTool(title) } }

        AppCard(modifier = Modifier.clickable(onClick = onClick)) {
            ToolCardContent(icon, title, subtitle)
        }
    }
}

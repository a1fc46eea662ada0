/*
 * Supplies lazy-list item content that renders each scan result as a clickable card.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The click lambda is remembered per callback and item, so the card gets a stable instance across
 * recompositions.
 */
fun ScanResultListContent(
    items: List<ScanResult>,
    onItemClick: (ScanResult) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onClick = remember(onItemClick, item) { { onItemClick(item) } }
    ScanResultCard(item, onClick)
}

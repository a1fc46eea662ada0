/*
 * Renders the row at an index as a ScanResultCard and wires its click to onItemClick.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ScanResultListItemContent(
    private val items: List<ScanResult>,
    private val onItemClick: (ScanResult) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        // Keying remember on onItemClick and result keeps the same click object across
        // recompositions until either of them changes.
        val click = remember(onItemClick, result) { ScanResultRiskClickAction(onItemClick, result) }
        ScanResultCard(result = result, onClick = click)
    }
}

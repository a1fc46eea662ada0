/*
 * Renders one lazy-list item: an AppCard with 8dp bottom padding that wraps
 * ScanResultAppCardContent. The content is fed five counts captured when the item is constructed.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordevik.tools.AppCard

internal class ScanResultAppCardItem(
    private val official: Int,
    private val safe: Int,
    private val susp: Int,
    private val high: Int,
    private val crit: Int
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AppCard(modifier = Modifier.padding(bottom = 8.dp)) {
            // Counts are passed on in constructor order (official, safe, susp, high, crit), so
            // each instance shows only the values it was built with.
            ScanResultAppCardContent(official, safe, susp, high, crit)
        }
    }
}

/*
 * Renders the label for a row action that toggles a package in the high-risk set, worded as
 * removal when the package is already in that set.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.BlacklistLabel(blacklist: Set<String>, result: ScanResult) {
    Text(
        if (blacklist.contains(result.packageName)) "移出高危" else "加入高危",
        color = Color(0xFFFF5252)
    )
}

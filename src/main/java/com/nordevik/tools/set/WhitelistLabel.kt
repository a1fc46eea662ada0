/*
 * Renders the row label for toggling a package in the whitelist, worded as removal when the
 * package is already listed.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.WhitelistLabel(whitelist: Set<String>, result: ScanResult) {
    Text(
        if (whitelist.contains(result.packageName)) "移出白名单" else "加入白名单",
        color = Color(0xFF4CAF50)
    )
}

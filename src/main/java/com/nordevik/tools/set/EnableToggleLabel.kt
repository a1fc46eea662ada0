/*
 * Supplies button row content whose text and colour follow app.isEnabled, matching the
 * disable-or-enable choice ToggleAppEnabledTask makes.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class EnableToggleLabel(val app: AppEntry) {
    @Composable
    operator fun RowScope.invoke() {
        // Text and colour each branch on isEnabled, giving one label per state.
        Text(
            text = if (app.isEnabled) "冻结" else "解冻",
            color = Color(if (app.isEnabled) 0xFFFF5252 else 0xFF4CAF50),
        )
    }
}

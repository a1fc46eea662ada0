/*
 * Draws the settings row for the floating threat monitor. Turning the switch on checks the overlay
 * permission again, stores the enabled flag through SecurityFloatWindow and shows the window.
 * Turning it off clears the flag and hides the window. The shared floatMonitor and overlayEnabled
 * states are updated, and a toast reports the outcome.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.ThemePalette

/** 悬浮窗实时监控开关；悬浮球需要悬浮窗权限。 */
@Composable
fun FloatWindowCard(
    toast: (String) -> Unit,
    context: Context,
    palette: ThemePalette,
    floatMonitor: MutableState<Boolean>,
    overlayEnabled: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("悬浮窗实时监控", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "屏幕上显示悬浮球，每 3 秒检测一次威胁应用",
                fontSize = 12.sp,
                color = palette.secondaryText
            )
        }
        // The switch shows only floatMonitor.value, so it moves only when the handler writes that
        // state.
        Switch(
            checked = floatMonitor.value,
            onCheckedChange = {
                if (it) {
                    // Re-read here: the permission may have been granted since the tab was composed.
                    overlayEnabled.value = android.provider.Settings.canDrawOverlays(context)
                    // Without the permission the handler returns before floatMonitor changes, so
                    // the switch stays off and only the hint is shown.
                    if (!overlayEnabled.value) {
                        toast("请先授予悬浮窗权限")
                        return@Switch
                    }
                    SecurityFloatWindow.setEnabled(context, true)
                    SecurityFloatWindow.show(context)
                } else {
                    // Turning the monitor off needs no permission check. The stored flag is
                    // cleared first, then the window is hidden.
                    SecurityFloatWindow.setEnabled(context, false)
                    SecurityFloatWindow.hide()
                }
                floatMonitor.value = it
                toast(if (it) "悬浮窗监控已开启" else "悬浮窗监控已关闭")
            },
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF4CAF50))
        )
    }
}

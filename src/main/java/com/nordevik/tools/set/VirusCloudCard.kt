/*
 * Shows how many cloud virus entries are cached and when they were last fetched, next to a button
 * that starts a manual sync. The count, the timestamp and the syncing flag all belong to the
 * caller: the card reads them while composing and writes them from a coroutine in the caller's
 * scope, so the caller sees every change. A tap sets syncing, which disables the button and
 * switches its label, then waits for VirusCloud.refresh. Only a non-negative result replaces the
 * count and stamps the current time; a negative one leaves both as they were and only shows a
 * toast.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.ThemePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 云端病毒库卡片：缓存条数、上次更新时间和手动同步按钮。失败时保留本地缓存与显示的数值。
 */
@Composable
fun VirusCloudCard(
    palette: ThemePalette,
    scope: CoroutineScope,
    context: Context,
    toast: (String) -> Unit,
    cloudCount: MutableIntState,
    cloudUpdate: MutableLongState,
    syncing: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the text column all the width the button leaves free, so the button
        // keeps its own size at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("云端病毒库", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // A timestamp of 0 is read as never updated, so a fresh install shows 已缓存 0 条 · 从未更新;
            // any other value goes through formatTime.
            Text(
                "已缓存 ${cloudCount.intValue} 条 · " +
                    if (cloudUpdate.longValue == 0L) "从未更新" else formatTime(cloudUpdate.longValue),
                fontSize = 12.sp,
                color = palette.secondaryText
            )
        }
        // Clicks are disabled while syncing is true, so repeated taps cannot start a second
        // refresh before the first one has cleared the flag.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(palette.accentColor)
                .clickable(enabled = !syncing.value) {
                    // Set before launching, so the next recomposition disables the button even
                    // before the coroutine runs.
                    syncing.value = true
                    scope.launch {
                        val count = VirusCloud.refresh(context)
                        // Cleared before the result is checked, so the button comes back after
                        // success and failure alike.
                        syncing.value = false
                        // Zero counts as success and replaces the shown count; only a negative
                        // value is treated as a failed sync.
                        if (count >= 0) {
                            cloudCount.intValue = count
                            // The stamp is the device time at which the result arrived.
                            cloudUpdate.longValue = System.currentTimeMillis()
                            toast("云端病毒库已更新，共 $count 条")
                        } else {
                            toast("同步失败，继续使用本地缓存")
                        }
                    }
                }
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) { Text(if (syncing.value) "同步中..." else "立即同步", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/*
 * Shows the "我的" tab: the current theme name, whose card opens the theme page; the Root and
 * Shizuku status, with a button that asks for Shizuku permission; and an about entry that opens a
 * dialog. The Shizuku values live in mutable state, and a permission-result listener that is
 * registered only while the tab is composed updates them. MineRow draws every title-and-value
 * line, tinting status values and adding a chevron to navigation rows.
 */
package com.nordevik.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.set.checkRoot
import com.nordevik.tools.set.shizukuOk
import rikka.shizuku.Shizuku

/**
 * The request code passed to Shizuku.requestPermission. The listener below ignores both the code
 * and the grant result, so its value matters only to other listeners.
 */
private const val SHIZUKU_REQUEST_CODE = 1

/**
 * 我的：主题风格、Root / Shizuku 状态（可申请 Shizuku 授权）与关于。
 */
@Composable
fun MinePage(onOpenTheme: () -> Unit) {
    val palette = currentPalette()
    // Checked each time the tab is composed; the Shizuku pair is read again after a permission
    // result.
    val root = remember { checkRoot() }
    // Kept apart from the grant flag so the row can tell "not running" from "running but not
    // authorised".
    val shizukuRunning = remember { mutableStateOf(Shizuku.pingBinder()) }
    val shizukuGranted = remember { mutableStateOf(shizukuOk()) }
    val showAbout = remember { mutableStateOf(false) }

    // Keyed on Unit, so the listener is added once per entry into composition. onDispose removes
    // it, so a later permission result does not write into the state of a page that has left
    // composition.
    DisposableEffect(Unit) {
        val listener = Shizuku.OnRequestPermissionResultListener { _, _ ->
            shizukuRunning.value = Shizuku.pingBinder()
            shizukuGranted.value = shizukuOk()
        }
        Shizuku.addRequestPermissionResultListener(listener)
        onDispose { Shizuku.removeRequestPermissionResultListener(listener) }
    }

    AppBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            AppTitleText("我的")

            AppSectionText("外观")
            // Tapping the card calls onOpenTheme. The value shown is
            // ThemeManager.current.displayName, read when this card is composed.
            AppCard(modifier = Modifier.clickable(onClick = onOpenTheme)) {
                MineRow("主题风格", ThemeManager.current.displayName)
            }

            AppSectionText("权限")
            AppCard {
                // Passing root as ok tints the value green or red, and MineRow then leaves out the
                // chevron.
                MineRow("Root", if (root) "可用" else "不可用", root)
                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = palette.divider)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted Box takes the width left over, so the authorisation button,
                    // when present, sits at the end of the row.
                    Box(modifier = Modifier.weight(1f)) {
                        MineRow(
                            "Shizuku",
                            when {
                                shizukuGranted.value -> "可用"
                                shizukuRunning.value -> "未授权"
                                else -> "不可用"
                            },
                            shizukuGranted.value
                        )
                    }
                    // Only a running Shizuku can be asked; the answer arrives through the listener.
                    if (shizukuRunning.value && !shizukuGranted.value) {
                        // A padding of 12 dp at the start gives the empty spacer a 12 dp width,
                        // which separates the status text from the button.
                        Spacer(Modifier.padding(start = 12.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(palette.accentColor)
                                .clickable { Shizuku.requestPermission(SHIZUKU_REQUEST_CODE) }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) { Text("去授权", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }

            AppSectionText("其他")
            AppCard(modifier = Modifier.clickable { showAbout.value = true }) {
                // Shows the version from AppAboutInfo.VERSION with a "v" in front of it.
                MineRow("关于", "v${AppAboutInfo.VERSION}")
            }
        }
    }

    // The dialog is composed after AppBackground, outside the scrolling column, and stays open
    // while showAbout is true. Dismissing it clears the flag.
    if (showAbout.value) {
        AboutDialog(isDaily = false, onDismiss = { showAbout.value = false })
    }
}

/** A title on the left and its value on the right; ok = true/false tints the value green/red. */
@Composable
private fun MineRow(title: String, value: String, ok: Boolean? = null) {
    val palette = currentPalette()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title fill the row, which pushes the value and any chevron to the
        // right.
        Text(title, color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        Text(
            value,
            fontSize = 13.sp,
            color = when (ok) {
                true -> Color(0xFF4CAF50)
                false -> Color(0xFFFF5252)
                null -> palette.secondaryText
            }
        )
        // Only rows called without ok get the chevron, that is the theme and about rows. Status
        // rows always pass a Boolean, so they show only a tinted value.
        if (ok == null) {
            Text("  ›", color = palette.secondaryText, fontSize = 18.sp)
        }
    }
}

/*
 * Builds a scrollable tab that shows whether each defense permission and switch is on, and lets
 * the user open the system screens that grant them. Each value is read once into remembered
 * Compose state. The overlay, accessibility and battery values are then re-read every time the
 * screen resumes. The permission cards, the volume switch and the final status card all read these
 * same state objects, so a change made in one place shows everywhere. The helpers at the end check
 * the accessibility setting string, turn a timestamp into relative text and draw one status row.
 */
package com.nordevik.tools.set

import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.nordevik.tools.AppCard
import com.nordevik.tools.currentPalette

@Composable
fun DefenseSettingsTab(
    context: Context,
    blacklist: Set<String>,
    hasPrivilege: Boolean,
    toast: (String) -> Unit
) {
    val palette = currentPalette()
    // The scope is only passed on to VirusCloudCard; nothing in this function launches a coroutine
    // with it.
    val scope = rememberCoroutineScope()

    // 状态
    val overlayEnabled = remember { mutableStateOf(android.provider.Settings.canDrawOverlays(context)) }
    // Like overlayEnabled above, each initial value is read once when the tab enters composition
    // and is kept by remember across recompositions. Changes made outside the app show up only
    // after the resume effect or a card's own callback writes the state.
    val accessibilityEnabled = remember { mutableStateOf(isAccessibilityServiceEnabled(context)) }
    val volumeEnabled = remember { mutableStateOf(VolumeTrigger.isEnabled(context)) }
    val batteryWhitelisted = remember { mutableStateOf(PowerHelper.isIgnoringBatteryOptimizations(context)) }
    val floatMonitor = remember { mutableStateOf(SecurityFloatWindow.isEnabled(context)) }
    // Only the size of the cached list is kept. A size of 0 makes the "云端病毒库" status line at the
    // bottom show as not enabled.
    val cloudCount = remember { mutableIntStateOf(VirusCloud.getCached(context).size) }
    // Both cloudCount and cloudUpdate are passed to VirusCloudCard as state holders, together with
    // syncing, rather than as plain values.
    val cloudUpdate = remember { mutableLongStateOf(VirusCloud.getLastUpdate(context)) }
    // Starts false each time the tab enters composition, whatever was happening before.
    val syncing = remember { mutableStateOf(false) }

    // Runs each time the screen resumes while the tab is shown, so coming back from the system
    // screens re-reads the three permissions the user grants there. volumeEnabled is left out
    // because only the switch on this tab changes it.
    LifecycleResumeEffect(Unit) {
        overlayEnabled.value = android.provider.Settings.canDrawOverlays(context)
        accessibilityEnabled.value = isAccessibilityServiceEnabled(context)
        batteryWhitelisted.value = PowerHelper.isIgnoringBatteryOptimizations(context)
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose. The empty body
        // means nothing is undone on pause or when the tab leaves composition.
        onPauseOrDispose {}
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 联网更新云端病毒库
        AppCard {
            // Passing the holders instead of their values means VirusCloudCard and the status card
            // below read the same objects.
            VirusCloudCard(palette, scope, context, toast, cloudCount, cloudUpdate, syncing)
        }

        // 1. 系统级弹窗权限
        AppCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("系统级弹窗权限", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (overlayEnabled.value) "已授予，可显示覆盖所有应用的最高级弹窗"
                        else "未授予，防御弹窗无法覆盖其他应用之上",
                        fontSize = 12.sp,
                        color = if (overlayEnabled.value) Color(0xFF4CAF50) else Color(0xFFFF5252)
                    )
                }
                // The grant button appears only while the permission is missing. After the user
                // grants it and comes back, the resume effect sets overlayEnabled to true and the
                // static green label replaces the button.
                if (!overlayEnabled.value) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(palette.accentColor)
                            .clickable {
                                // The "package:" URI points the overlay settings screen at this
                                // app, instead of opening the list of all apps.
                                val intent = Intent(
                                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    android.net.Uri.parse("package:${context.packageName}")
                                )
                                // context is a plain Context that may not be an Activity. Starting
                                // an activity from a non-Activity context without
                                // FLAG_ACTIVITY_NEW_TASK can throw.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("去授权", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                } else {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF4CAF50).copy(alpha = 0.2f))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("已授权", color = Color(0xFF4CAF50), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }

        // 2. 全局音量键监听（无障碍）
        AppCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("全局音量键监听", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (accessibilityEnabled.value) "已开启，在任何界面连按音量- 10 次都能触发防御"
                        else "未开启，只有 App 在前台时才能触发防御",
                        fontSize = 12.sp,
                        color = if (accessibilityEnabled.value) Color(0xFF4CAF50) else Color(0xFFFF5252)
                    )
                }
                // Enabling the service happens in the system list, so accessibilityEnabled stays
                // false until the screen resumes and isAccessibilityServiceEnabled runs again.
                if (!accessibilityEnabled.value) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(palette.accentColor)
                            .clickable {
                                // This opens the general accessibility list, not this app's
                                // service directly, which is why the toast below names the entry
                                // the user has to find.
                                val intent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                                // The toast is shown right after the settings activity is started,
                                // so it can appear on top of the system screen.
                                toast("请在无障碍列表里找到「环域防御 - 音量键监听」并开启")
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("去开启", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                } else {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF4CAF50).copy(alpha = 0.2f))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("已开启", color = Color(0xFF4CAF50), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }

        // 3. 电池优化白名单
        AppCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("电池优化白名单", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (batteryWhitelisted.value) "已加入白名单，后台不会被系统杀掉"
                        else "未加入，系统可能在后台杀掉监控服务",
                        fontSize = 12.sp,
                        color = if (batteryWhitelisted.value) Color(0xFF4CAF50) else Color(0xFFFF5252)
                    )
                }
                // Same pattern as the overlay card. The button shows while the app is not exempt,
                // and the label switches only after the resume effect re-reads
                // PowerHelper.isIgnoringBatteryOptimizations.
                if (!batteryWhitelisted.value) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(palette.accentColor)
                            .clickable {
                                // Only requests the exemption. batteryWhitelisted stays false
                                // until the screen resumes and the resume effect re-reads it.
                                PowerHelper.requestIgnoreBatteryOptimizations(context)
                                toast("请在弹窗中允许本应用忽略电池优化")
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("去授权", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                } else {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF4CAF50).copy(alpha = 0.2f))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("已加入", color = Color(0xFF4CAF50), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }

        // 4. 自启动权限
        AppCard {
            // No state is read for auto-start, so this card has no granted or missing branch and
            // always shows the button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("自启动 / 后台运行", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "部分手机（小米/华为/OPPO/vivo）需要在这里单独允许自启动，否则重启后监控不会自动恢复",
                        fontSize = 12.sp,
                        color = palette.secondaryText
                    )
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.accentColor)
                        .clickable {
                            // The toast is shown right after PowerHelper.openAutoStartSettings
                            // returns and tells the user what to turn on there.
                            PowerHelper.openAutoStartSettings(context)
                            toast("请找到本应用，开启「自启动」和「后台运行」")
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) { Text("去设置", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // 5. 音量键防御
        AppCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("音量键防御", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "连续按音量- 10 次触发紧急防御弹窗",
                        fontSize = 12.sp,
                        color = palette.secondaryText
                    )
                }
                // The handler writes volumeEnabled first, so the switch and the status line update
                // on the next recomposition. It then stores the choice with
                // VolumeTrigger.setEnabled and confirms it with a toast.
                Switch(
                    checked = volumeEnabled.value,
                    onCheckedChange = {
                        volumeEnabled.value = it
                        VolumeTrigger.setEnabled(context, it)
                        toast(if (it) "音量键防御已开启" else "音量键防御已关闭")
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF4CAF50))
                )
            }
        }

        // 6. 悬浮窗实时监控
        AppCard {
            // Both floatMonitor and overlayEnabled are passed as state holders, so the status
            // card's "悬浮窗监控" and "悬浮窗权限" lines read the same objects this card gets.
            FloatWindowCard(toast, context, palette, floatMonitor, overlayEnabled)
        }

        // 7. 使用说明
        AppCard {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Warning, null, tint = Color(0xFFFFC107), modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("使用说明", color = palette.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(10.dp))
            // trimMargin removes each line's leading whitespace up to and including the "|", so
            // the source indentation does not appear on screen. blacklist.size is inserted when
            // the string is built; with three entries the third bullet reads "当前有 3 个高危应用".
            Text(
                """
                |• 连续按音量-键 10 次，立即弹出防御窗口
                |• 防御窗口可选择任何应用进行冻结/卸载
                |• 当前有 ${blacklist.size} 个高危应用，启动时会自动强制关闭
                |• 后台监控开启后，新安装的高危应用会被自动处理
                |• 系统级弹窗需要「悬浮窗权限」，请在上方开启
                |• 全局监听需要「无障碍服务」，请在上方开启
                |• 后台常驻需要「电池白名单」和「自启动」
                |• 悬浮窗实时监控需要悬浮窗权限
                |• 云端病毒库每 6 小时自动刷新，也可手动刷新
                """.trimMargin(),
                fontSize = 12.sp,
                color = palette.secondaryText,
                lineHeight = 20.sp
            )
        }

        // 8. 当前状态
        AppCard {
            Text("当前状态", color = palette.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // hasPrivilege comes from the caller as a plain Boolean and is never re-read here, so
            // it changes only when the caller passes a new value.
            StatusLine("Root / Shizuku 权限", hasPrivilege)
            Spacer(Modifier.height(6.dp))
            StatusLine("悬浮窗权限", overlayEnabled.value)
            Spacer(Modifier.height(6.dp))
            StatusLine("无障碍服务", accessibilityEnabled.value)
            Spacer(Modifier.height(6.dp))
            StatusLine("电池白名单", batteryWhitelisted.value)
            Spacer(Modifier.height(6.dp))
            StatusLine("音量键防御", volumeEnabled.value)
            Spacer(Modifier.height(6.dp))
            StatusLine("悬浮窗监控", floatMonitor.value)
            Spacer(Modifier.height(6.dp))
            // SecurityService.isEnabled is called during composition and not held in state. This
            // line shows the value from the last time this card recomposed, and nothing on this
            // tab forces a recomposition when that value changes.
            StatusLine("后台监控", SecurityService.isEnabled(context))
            Spacer(Modifier.height(6.dp))
            // The cloud library counts as running when the cached list has at least one entry. For
            // example, a count of 0 after a failed first sync shows "未开启".
            StatusLine("云端病毒库", cloudCount.intValue > 0)
        }
    }
}

/**
 * Builds the component name as "package/fully.qualified.ClassName" and looks for it among the
 * colon-separated entries of ENABLED_ACCESSIBILITY_SERVICES, ignoring case. A null setting returns
 * false at once.
 */
private fun isAccessibilityServiceEnabled(context: Context): Boolean {
    val serviceName = context.packageName + "/" +
        VolumeAccessibilityService::class.java.name
    val settingValue = android.provider.Settings.Secure.getString(
        context.contentResolver,
        android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    ) ?: return false
    // An empty setting splits into one empty string, which never equals serviceName, so the result
    // is also false in that case.
    return settingValue.split(":").any { it.equals(serviceName, ignoreCase = true) }
}

/**
 * Picks the largest unit under which the age fits, using integer division so values round down.
 * For example, a diff of 5,400,000 ms fails the one-hour check and gives 5,400,000 / 3,600,000 =
 * 1, so "1 小时前". A timestamp in the future gives a negative diff, which is below 60,000 and shows
 * "刚刚更新". A timestamp of 0 gives the number of days since the epoch.
 */
fun formatTime(timestamp: Long): String {
    val diff = System.currentTimeMillis() - timestamp
    return when {
        diff < 60_000L -> "刚刚更新"
        diff < 3_600_000L -> "${diff / 60_000} 分钟前"
        diff < 86_400_000L -> "${diff / 3_600_000} 小时前"
        else -> "${diff / 86_400_000} 天前"
    }
}

/**
 * Draws one row with the label on the left and a colored pill on the right: green "正常" when
 * enabled is true, red "未开启" when it is false. The same red wording is used for every label,
 * including permissions that are not granted.
 */
@Composable
private fun StatusLine(label: String, enabled: Boolean) {
    // The palette is read here instead of being passed in, so every StatusLine follows the current
    // theme by itself.
    val palette = currentPalette()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = palette.primaryText, fontSize = 13.sp)
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (enabled) Color(0xFF4CAF50).copy(alpha = 0.2f) else Color(0xFFFF5252).copy(alpha = 0.2f))
                .padding(horizontal = 8.dp, vertical = 3.dp)
        ) {
            Text(
                if (enabled) "正常" else "未开启",
                color = if (enabled) Color(0xFF4CAF50) else Color(0xFFFF5252),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

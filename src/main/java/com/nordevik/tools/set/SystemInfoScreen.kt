/*
 * Builds a device-information screen. collectSystemInfo reads Build constants, ActivityManager
 * memory figures, data-partition StatFs sizes and the sticky battery broadcast into a flat list of
 * label/value InfoItem pairs. SystemInfoScreen shows that list in one card of InfoRow entries,
 * under a count card and a back-button header. formatBytes turns the byte counts into strings with
 * 1024-based units. The list is gathered directly in the composable body without remember, so
 * every recomposition queries the system services again.
 */
package com.nordevik.tools.set

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.AppBackground
import com.nordevik.tools.AppCard
import com.nordevik.tools.AppSectionText
import com.nordevik.tools.currentPalette

@Composable
fun SystemInfoScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val palette = currentPalette()
    // Runs synchronously on the composition thread, so the StatFs and registerReceiver calls below
    // happen here on each recomposition.
    val infoItems = collectSystemInfo(ctx)

    AppBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The screen does not navigate on its own; going back is entirely up to the
                // caller's onBack.
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = palette.primaryText)
                }
                Text(
                    "系统信息",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = palette.primaryText,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The count varies by device. The SoC rows appear only on API 31+. Storage adds
                // two rows, or one failure row. Battery adds six rows, one failure row, or none
                // when no sticky intent is returned.
                item {
                    AppCard {
                        Text(
                            "共 ${infoItems.size} 项信息",
                            color = palette.secondaryText,
                            fontSize = 13.sp
                        )
                    }
                }
                item {
                    AppCard {
                        AppSectionText("设备信息")
                        Spacer(Modifier.height(12.dp))
                        infoItems.forEachIndexed { index, item ->
                            InfoRow(item.label, item.value)
                            // Draws a divider only between rows, never after the last one; an
                            // empty list draws no rows and no dividers.
                            if (index != infoItems.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(vertical = 8.dp),
                                    color = palette.divider
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    val palette = currentPalette()
    // Puts the small semibold label above the value, so long values such as the fingerprint wrap
    // under it instead of squeezing the label.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            label,
            color = palette.secondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(2.dp))
        Text(
            value.ifBlank { "未知" },
            color = palette.primaryText,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * The order of the additions below is the order the rows appear on screen.
 */
private fun collectSystemInfo(ctx: Context): List<InfoItem> {
    val out = mutableListOf<InfoItem>()

    // Build 基本信息
    out += InfoItem("品牌 (BRAND)", Build.BRAND)
    out += InfoItem("制造商 (MANUFACTURER)", Build.MANUFACTURER)
    out += InfoItem("型号 (MODEL)", Build.MODEL)
    out += InfoItem("设备 (DEVICE)", Build.DEVICE)
    out += InfoItem("产品 (PRODUCT)", Build.PRODUCT)
    out += InfoItem("硬件 (HARDWARE)", Build.HARDWARE)
    out += InfoItem("主板 (BOARD)", Build.BOARD)
    out += InfoItem("引导程序 (BOOTLOADER)", Build.BOOTLOADER)
    out += InfoItem("指纹 (FINGERPRINT)", Build.FINGERPRINT)
    out += InfoItem("显示 (DISPLAY)", Build.DISPLAY)
    out += InfoItem("构建 ID (ID)", Build.ID)

    // Soc (API 31+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        out += InfoItem("SoC 制造商 (SOC_MANUFACTURER)", Build.SOC_MANUFACTURER)
        out += InfoItem("SoC 型号 (SOC_MODEL)", Build.SOC_MODEL)
    }

    // CPU ABI
    out += InfoItem("CPU ABI", Build.CPU_ABI)
    out += InfoItem("CPU ABI2", Build.CPU_ABI2)
    // joinToString on an empty array yields "", which InfoRow then shows as the placeholder.
    out += InfoItem("支持的 ABI", Build.SUPPORTED_ABIS.joinToString(", "))
    out += InfoItem("32 位 ABI", Build.SUPPORTED_32_BIT_ABIS.joinToString(", "))
    out += InfoItem("64 位 ABI", Build.SUPPORTED_64_BIT_ABIS.joinToString(", "))
    // Reports the processors available to the Java runtime at this moment, not a fixed hardware
    // count.
    out += InfoItem("处理器核数", Runtime.getRuntime().availableProcessors().toString())

    // Android 版本
    out += InfoItem("系统版本 (RELEASE)", Build.VERSION.RELEASE)
    out += InfoItem("SDK 版本 (SDK_INT)", Build.VERSION.SDK_INT.toString())
    out += InfoItem("安全补丁", Build.VERSION.SECURITY_PATCH)
    out += InfoItem("增量版本 (INCREMENTAL)", Build.VERSION.INCREMENTAL)
    out += InfoItem("代号 (CODENAME)", Build.VERSION.CODENAME)
    out += InfoItem("基带版本 (RADIO)", Build.getRadioVersion() ?: "")

    // 内存信息
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    // getMemoryInfo fills mi in place, so it must run before any of its fields are read; otherwise
    // they stay at their defaults.
    am.getMemoryInfo(mi)
    out += InfoItem("内存总量", formatBytes(mi.totalMem))
    out += InfoItem("可用内存", formatBytes(mi.availMem))
    // Shown as the literal "true" or "false".
    out += InfoItem("低内存状态", mi.lowMemory.toString())
    out += InfoItem("内存阈值", formatBytes(mi.threshold))

    // 存储信息
    try {
        // Measures the partition returned by Environment.getDataDirectory(). Any exception from
        // StatFs or the size getters is turned into a single failure row below.
        val stat = StatFs(Environment.getDataDirectory().path)
        // Long arithmetic. For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes, which
        // formatBytes shows as "3.81 GB".
        val total = stat.blockCountLong * stat.blockSizeLong
        // Counts only blocks available to applications, so it can be less than the raw free space.
        val available = stat.availableBlocksLong * stat.blockSizeLong
        out += InfoItem("数据分区总容量", formatBytes(total))
        out += InfoItem("数据分区可用容量", formatBytes(available))
    } catch (e: Exception) {
        out += InfoItem("存储信息", "获取失败: ${e.message}")
    }

    // 电池信息
    try {
        // Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
        // intent, so nothing needs unregistering. A null result skips the whole battery section
        // without adding rows.
        val batteryStatus = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        batteryStatus?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer division truncates: level 3 with scale 5 gives 60%, and level 57 with scale
            // 100 gives 57%. A missing extra (-1) or a zero scale fails the guard, which also
            // prevents division by zero.
            val levelStr = if (level >= 0 && scale > 0) "${level * 100 / scale}%" else "未知"

            val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val statusStr = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "充电中"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "放电中"
                BatteryManager.BATTERY_STATUS_FULL -> "已充满"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "未充电"
                else -> "未知"
            }

            val plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            // Only AC, USB and wireless are named; any other value, including 0 and the -1
            // default, displays "未连接".
            val pluggedStr = when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "AC 充电器"
                BatteryManager.BATTERY_PLUGGED_USB -> "USB"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "无线"
                else -> "未连接"
            }

            val health = it.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            val healthStr = when (health) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "良好"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "过热"
                BatteryManager.BATTERY_HEALTH_DEAD -> "损坏"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "过压"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "失败"
                BatteryManager.BATTERY_HEALTH_COLD -> "过冷"
                else -> "未知"
            }

            // The extra is in tenths of a degree, so 315 becomes 31.5. When the extra is absent,
            // the -1 default becomes -0.1.
            val temp = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0
            val voltage = it.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)

            out += InfoItem("电池电量", levelStr)
            out += InfoItem("电池状态", statusStr)
            out += InfoItem("充电方式", pluggedStr)
            out += InfoItem("电池健康", healthStr)
            out += InfoItem("电池温度", "$temp °C")
            // The value is in millivolts; a negative reading, including the -1 default, shows the
            // placeholder.
            out += InfoItem("电池电压", if (voltage >= 0) "$voltage mV" else "未知")
        }
    } catch (e: Exception) {
        // Uses the exception message as-is; a null message appears as the text "null".
        out += InfoItem("电池信息", "获取失败: ${e.message}")
    }

    return out
}

/**
 * Divides by 1024 at each step until the value drops below 1024, with TB as the largest unit. For
 * example, 1536 gives "1.50 KB", and 5,368,709,120 gives "5.00 GB". Formatting uses the default
 * locale, so the decimal separator follows the device language.
 */
private fun formatBytes(bytes: Long): String {
    // Negative or small counts are returned whole with no decimals, e.g. "512 B".
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024) return "%.2f KB".format(kb)
    val mb = kb / 1024.0
    if (mb < 1024) return "%.2f MB".format(mb)
    val gb = mb / 1024.0
    if (gb < 1024) return "%.2f GB".format(gb)
    val tb = gb / 1024.0
    return "%.2f TB".format(tb)
}

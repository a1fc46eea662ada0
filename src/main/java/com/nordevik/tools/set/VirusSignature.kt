package com.nordevik.tools.set

import android.content.Context
import android.content.pm.PackageInfo

/**
 * 特征评分：取 analyzeRisks 的风险项，按权重累加 (0–100)。
 * AdvancedScanner.scanOne 按 ≥80 极危、≥50 高危、≥20 可疑 划分等级。
 */
object VirusSignature {

    private const val CLOUD_HIT_PREFIX = "⚠ 云端病毒库"

    // A cloud hit alone reaches CRITICAL, accessibility or device admin alone HIGH; the overlay
    // stays below SUSPICIOUS on its own.
    private val WEIGHTS = mapOf(
        "无障碍服务" to 50,
        "设备管理器" to 50,
        "悬浮窗权限" to 15,
        "短信权限" to 20,
        "通话权限" to 15,
        "通讯录权限" to 10,
        "定位权限" to 10,
        "相机权限" to 20,
        "麦克风权限" to 20,
        "解锁键盘锁权限" to 15,
        "开机自启+唤醒锁" to 5
    )

    fun score(context: Context, pkg: PackageInfo): Pair<Int, List<String>> {
        val reasons = analyzeRisks(context, pkg, pkg.packageName)
        val score = reasons.sumOf { if (it.startsWith(CLOUD_HIT_PREFIX)) 80 else WEIGHTS[it] ?: 0 }
        return Pair(score.coerceAtMost(100), reasons)
    }
}

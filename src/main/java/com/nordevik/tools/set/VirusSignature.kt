package com.nordevik.tools.set

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.view.accessibility.AccessibilityManager

/**
 * 特征评分：读取与 SecurityService.analyzeRisks 相同的风险维度，按权重累加 (0–100)。
 * AdvancedScanner.scanOne 按 ≥80 极危、≥50 高危、≥20 可疑 划分等级。
 */
object VirusSignature {

    // Permission groups: substrings matched against requested permissions, reason text, weight.
    private val PERMISSION_GROUPS = listOf(
        Triple(listOf("SEND_SMS", "READ_SMS", "RECEIVE_SMS"), "短信权限", 20),
        Triple(listOf("CALL_PHONE", "READ_CALL_LOG"), "通话权限", 15),
        Triple(listOf("READ_CONTACTS"), "通讯录权限", 10),
        Triple(listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"), "定位权限", 10),
        Triple(listOf("CAMERA"), "相机权限", 20),
        Triple(listOf("RECORD_AUDIO"), "麦克风权限", 20),
        Triple(listOf("DISABLE_KEYGUARD"), "解锁键盘锁权限", 15)
    )

    fun score(context: Context, pkg: PackageInfo): Pair<Int, List<String>> {
        val pkgName = pkg.packageName
        val appInfo = pkg.applicationInfo ?: return Pair(0, emptyList())
        var score = 0
        val reasons = mutableListOf<String>()
        fun hit(reason: String, weight: Int) {
            reasons.add(reason)
            score += weight
        }

        // 云端病毒库命中：单项即达极危
        VirusCloud.getCachedMap(context)[pkgName]?.let { entry ->
            hit("⚠ 云端病毒库：${entry.desc.ifBlank { "命中" }}", 80)
        }
        // 悬浮窗: weighted below the SUSPICIOUS threshold, so an overlay alone stays SAFE.
        try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, appInfo.uid, pkgName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, appInfo.uid, pkgName)
            }
            if (mode == AppOpsManager.MODE_ALLOWED) hit("悬浮窗权限", 15)
        } catch (_: Exception) {}
        // 无障碍 / 设备管理器：单项即达高危，两项同时即达极危
        try {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            if (am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .any { it.resolveInfo.serviceInfo.packageName == pkgName }) {
                hit("无障碍服务", 50)
            }
        } catch (_: Exception) {}
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (dpm.isAdminActive(ComponentName(pkgName, "$pkgName.DeviceAdminReceiver"))) hit("设备管理器", 50)
        } catch (_: Exception) {}

        val perms = pkg.requestedPermissions?.toSet() ?: emptySet()
        for ((names, reason, weight) in PERMISSION_GROUPS) {
            if (perms.any { p -> names.any { p.contains(it) } }) hit(reason, weight)
        }
        if (perms.any { it.contains("RECEIVE_BOOT_COMPLETED") } && perms.any { it.contains("WAKE_LOCK") })
            hit("开机自启+唤醒锁", 5)

        return Pair(score.coerceAtMost(100), reasons)
    }
}

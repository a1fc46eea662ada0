/*
 * Reacts to package install, update and removal broadcasts and decides what to do with the
 * package. For a fresh install, the package is first checked against the whitelist, then the
 * blacklist, then the system and official exemptions. If none of these applies, runtime grants and
 * requested permissions are scored into a RiskLevel. Blacklisted packages are disabled and
 * force-stopped through Shizuku or root, and CRITICAL ones are uninstalled after a warning. HIGH
 * ones only trigger a warning. Updates re-freeze blacklisted packages only, and every step runs on
 * an IO coroutine with exceptions swallowed.
 */
package com.nordevik.tools.set

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import rikka.shizuku.Shizuku

/**
 * 安装检测 + 自动处置
 *
 * 监听：PACKAGE_ADDED / PACKAGE_REPLACED / PACKAGE_REMOVED
 *
 * 检测维度：
 * - 无障碍服务 / 悬浮窗 / 设备管理器 / 短信 / 通话 / 通讯录
 * - 定位 / 相机 / 麦克风 / 解锁键盘锁 / 开机自启 + 唤醒锁
 *
 * 处置策略：
 * - 白名单                    → 放行
 * - 黑名单                    → 冻结 + 强制停止 + 警告
 * - 极危(CRITICAL)            → 弹框警告 + 卸载
 * - 高危(HIGH)                → 弹框警告
 * - 可疑(SUSPICIOUS) / 安全(SAFE) → 不处理
 *
 * 官方应用由 OfficialVerifier 判定后放行。
 *
 * 高危应用（黑名单）覆盖重装（PACKAGE_REPLACED）→ 再次冻结
 *
 * 卸载：不做处理
 */
class InstallReceiver : BroadcastReceiver() {
    /**
     * The package name is the scheme-specific part of the data URI, so "package:com.example.app"
     * yields "com.example.app". A missing action, URI or name ends the call without doing
     * anything.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        val data = intent.data ?: return
        val pkgName = data.schemeSpecificPart ?: return
        if (pkgName.isEmpty()) return

        when (action) {
            Intent.ACTION_PACKAGE_ADDED -> {
                // 区分新安装与覆盖重装
                val isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                // A single update delivers both this broadcast and PACKAGE_REPLACED, so the
                // replacing one is left to PACKAGE_REPLACED and each update is handled once.
                if (isReplacing) {
                    return
                } else {
                    handleNewInstall(context, pkgName)
                }
            }
            // 覆盖重装
            Intent.ACTION_PACKAGE_REPLACED -> handleReinstall(context, pkgName)
            // An update first delivers REMOVED with EXTRA_REPLACING true, so only a full removal
            // reaches handleUninstall, which has an empty body.
            Intent.ACTION_PACKAGE_REMOVED -> {
                val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                if (!replacing) {
                    handleUninstall(context, pkgName)
                }
            }
        }
    }

    /**
     * 新安装：白/黑名单判定 + 权限风险分析。
     */
    private fun handleNewInstall(context: Context, pkgName: String) {
        // The receiver's own package is never analysed or acted on.
        if (pkgName == context.packageName) return

        // A new scope is created for each broadcast and not kept, so nothing here cancels the job,
        // and onReceive returns before any of this work finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // ── 0. 白名单放行，跳过所有处置 ──────────────────────────
                val wl = SecurityWhitelist.get(context)
                if (pkgName in wl) return@launch

                // ── 0b. 黑名单应用新安装 → 冻结，不进入后续分析 ─────────
                val blacklist = SecurityBlacklist.get(context)
                // The whitelist is checked before this, so a package listed in both lists is let
                // through.
                if (pkgName in blacklist) {
                    // Root and Shizuku are probed once here and reused for both shell commands
                    // below.
                    val hasRoot = checkRoot()
                    val hasShizuku = shizukuOk()
                    // Only the disable result picks the message; the force-stop result is ignored.
                    val frozen = execShell("pm disable-user --user 0 $pkgName", hasRoot, hasShizuku)
                    execShell("am force-stop $pkgName", hasRoot, hasShizuku)
                    fireWarning(context, pkgName,
                        if (frozen) "新安装的高危应用，已冻结" else "新安装的高危应用，冻结失败")
                    return@launch
                }

                // 读取包信息（含权限）
                val pm = context.packageManager
                // API 33 and above require the PackageInfoFlags overload; older versions take int
                // flags. If the package is already gone, NameNotFoundException is thrown, and the
                // catch at the end drops the install silently.
                @Suppress("DEPRECATION")
                val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(
                        pkgName,
                        android.content.pm.PackageManager.PackageInfoFlags.of(
                            PackageManager.GET_PERMISSIONS.toLong()
                        )
                    )
                } else {
                    pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS)
                }

                // A package without ApplicationInfo stops here with no verdict.
                val appInfo = pkgInfo.applicationInfo ?: return@launch
                // 系统应用新装（极少见但存在），放行
                if (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0) return@launch

                // 官方应用放行
                if (OfficialVerifier.isOfficial(context, pkgInfo)) return@launch

                // ── A. 收集所有风险维度 ──────────────────────────────────
                val riskFactors = analyzeRisks(context, pkgInfo, pkgName)
                // The same requested-permission set is built again here because assessLevel
                // matches it with broader substrings than analyzeRisks uses.
                val perms = pkgInfo.requestedPermissions?.toSet() ?: emptySet<String>()

                // ── B. 综合判定 ──────────────────────────────────────────
                val level = assessLevel(riskFactors, perms)

                // For example, the factors 悬浮窗权限, 定位权限 and 相机权限 with no SMS permission give three
                // factors and no combination, so the level is SUSPICIOUS and nothing is done.
                when (level) {
                    RiskLevel.CRITICAL -> {
                        // The warning is raised before the uninstall and names at most the first
                        // three factors, in analyzeRisks order. The uninstall result is not
                        // checked.
                        val hasRoot = checkRoot()
                        val hasShizuku = shizukuOk()
                        fireWarning(context, pkgName,
                            "新安装应用被判定为极危：${riskFactors.take(3).joinToString("、")}", "极危")
                        execShell("pm uninstall --user 0 $pkgName", hasRoot, hasShizuku)
                    }
                    RiskLevel.HIGH -> {
                        fireWarning(context, pkgName,
                            "新安装应用为高风险：${riskFactors.take(3).joinToString("、")}")
                    }
                    // 可疑和安全都不阻断
                    else -> {}
                }
            } catch (_: Exception) {
                // 包不存在等异常忽略
            }
        }
    }

    /**
     * 覆盖重装：仅处理高危黑名单应用的死灰复燃（再次冻结）。
     */
    private fun handleReinstall(context: Context, pkgName: String) {
        // Only the blacklist is consulted on update; the whitelist, exemptions and risk scoring
        // are skipped.
        if (pkgName == context.packageName) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val blacklist = SecurityBlacklist.get(context)
                if (pkgName in blacklist) {
                    val hasRoot = checkRoot()
                    val hasShizuku = shizukuOk()
                    val frozen = execShell("pm disable-user --user 0 $pkgName", hasRoot, hasShizuku)
                    execShell("am force-stop $pkgName", hasRoot, hasShizuku)
                    fireWarning(context, pkgName,
                        if (frozen) "高危应用尝试重装，已再次冻结" else "高危应用尝试重装，冻结失败")
                }
            } catch (_: Exception) {}
        }
    }

    // 发出高危警告通知，应用名取不到时用包名代替
    private fun fireWarning(context: Context, pkgName: String, reason: String, level: String = "高危") {
        // A label that cannot be resolved falls back to the package name. The outer catch swallows
        // any failure of WarningNotifier.
        try {
            val appLabel = try {
                val pm = context.packageManager
                @Suppress("DEPRECATION")
                pm.getApplicationLabel(
                    pm.getApplicationInfo(pkgName, 0)
                ).toString()
            } catch (_: Exception) {
                pkgName
            }
            // CRITICAL warnings pass 极危; blacklist and HIGH warnings keep 高危.
            WarningNotifier.fire(context, appLabel, pkgName, reason, level)
        } catch (_: Exception) {}
    }

    private fun handleUninstall(context: Context, pkgName: String) {
        // 卸载不做处理
    }

    // ── 静默提权 ──

    /**
     * 检测 Root 是否可用（纯文件检测，不执行）。
     */
    private fun checkRoot(): Boolean {
        // This only tests whether a su binary exists at these paths. A positive result does not
        // mean root will be granted, and in that case execWithRoot just returns false.
        val suPaths = listOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/su/bin/su"
        )
        return suPaths.any { java.io.File(it).exists() }
    }

    /**
     * 检测 Shizuku 是否已授权。
     */
    private fun shizukuOk(): Boolean {
        return try {
            // Both a live Shizuku binder and a granted permission are required; any exception
            // counts as unavailable.
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 统一静默执行：Shizuku → Root 降级。
     */
    private fun execShell(cmd: String, hasRoot: Boolean, hasShizuku: Boolean): Boolean {
        // Shizuku is preferred and pinged again in case its binder died after the earlier probe.
        // Root is the fallback, and with neither available the command is not run and false is
        // returned.
        return try {
            when {
                hasShizuku && Shizuku.pingBinder() -> execWithShizuku(cmd)
                hasRoot -> execWithRoot(cmd)
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun execWithRoot(cmd: String): Boolean {
        return try {
            // The command is written to su's stdin followed by exit, and success means an exit
            // code of 0. waitFor blocks the IO thread until su ends.
            val process = Runtime.getRuntime().exec("su")
            // destroy() closes the process's three streams, so no descriptor is left behind.
            try {
                val os = java.io.DataOutputStream(process.outputStream)
                os.writeBytes("$cmd\n"); os.writeBytes("exit\n"); os.flush()
                process.waitFor()
                process.exitValue() == 0
            } finally { process.destroy() }
        } catch (_: Exception) { false }
    }

    // Shizuku.newProcess 非公开，通过反射调用
    private fun execWithShizuku(cmd: String): Boolean {
        return try {
            // newProcess(String[], String[], String) is looked up by signature and invoked
            // statically with null environment and working directory, running the command through
            // "sh -c". A non-Process result returns false.
            val method = Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java
            )
            method.isAccessible = true
            val process = method.invoke(
                null, arrayOf("sh", "-c", cmd), null, null
            ) as? Process ?: return false
            // Stdout is drained before waitFor so a full pipe cannot stall the child; the text
            // itself is discarded.
            process.inputStream.bufferedReader().readText()
            process.waitFor()
            process.exitValue() == 0
        } catch (_: Exception) { false }
    }

    // ──────────────────────────────────────────────────────────────
    // 多维度风险分析引擎
    // ──────────────────────────────────────────────────────────────

    /**
     * 分析一个应用的全部风险维度，返回风险项名称列表。
     *
     * 检测维度：
     *   ┌ 无障碍服务 (accessibility)
     *   ├ 悬浮窗   (appops)
     *   ├ 设备管理器 (device_policy)
     *   ├ 短信权限 (SEND/READ/RECEIVE_SMS)
     *   ├ 通话权限 (CALL_PHONE / READ_CALL_LOG)
     *   ├ 通讯录   (READ_CONTACTS)
     *   ├ 定位     (ACCESS_FINE/COARSE_LOCATION)
     *   ├ 相机     (CAMERA)
     *   ├ 麦克风   (RECORD_AUDIO)
     *   ├ 解锁键盘锁 (DISABLE_KEYGUARD)
     *   └ 开机自启 + 唤醒锁 (RECEIVE_BOOT_COMPLETED + WAKE_LOCK)
     */
    private fun analyzeRisks(
        context: Context,
        pkg: PackageInfo,
        pkgName: String
    ): MutableList<String> {
        // Factors are appended in a fixed order, which fixes the order of the three named in
        // warnings. A null applicationInfo gives an empty list.
        val riskFactors = mutableListOf<String>()
        val appInfo = pkg.applicationInfo ?: return riskFactors
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as android.app.admin.DevicePolicyManager

        // ── 1. 悬浮窗权限 ──────────────────────────────────────────────
        try {
            val ao = context.getSystemService(Context.APP_OPS_SERVICE)
                    as android.app.AppOpsManager
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ao.unsafeCheckOpNoThrow(
                    android.app.AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    appInfo.uid, pkgName
                )
            } else {
                @Suppress("DEPRECATION")
                ao.checkOpNoThrow(
                    "android:system_alert_window",
                    appInfo.uid, pkgName
                )
            }
            // Only MODE_ALLOWED counts, so a mode such as MODE_DEFAULT adds no factor even if the
            // permission is requested.
            if (mode == AppOpsManager.MODE_ALLOWED) riskFactors.add("悬浮窗权限")
        } catch (_: Exception) {}

        // ── 2. 无障碍服务 ──────────────────────────────────────────────
        try {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                    as android.view.accessibility.AccessibilityManager
            val enabled = am.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK
            )
            // A package counts if any of its accessibility services is currently enabled,
            // whichever feedback type it uses.
            if (enabled.any { it.resolveInfo.serviceInfo.packageName == pkgName }) {
                riskFactors.add("无障碍服务")
            }
        } catch (_: Exception) {}

        // ── 3. 设备管理器 ──────────────────────────────────────────────
        try {
            // Any active admin component of the package counts, whatever its class name.
            if (dpm.activeAdmins?.any { it.packageName == pkgName } == true) {
                riskFactors.add("设备管理器")
            }
        } catch (_: Exception) {}

        // The permission checks below are substring matches on requested permissions, so "CAMERA"
        // matches android.permission.CAMERA and also any custom permission whose name contains it.
        val perms = pkg.requestedPermissions?.toSet() ?: emptySet<String>()

        // ── 4. 短信权限 ────────────────────────────────────────────────
        if (perms.any { it.contains("SEND_SMS") || it.contains("READ_SMS") || it.contains("RECEIVE_SMS") }) {
            riskFactors.add("短信权限")
        }

        // ── 5. 通话权限 ────────────────────────────────────────────────
        if (perms.any { it.contains("CALL_PHONE") || it.contains("READ_CALL_LOG") }) {
            riskFactors.add("通话权限")
        }

        // ── 6. 通讯录 ──────────────────────────────────────────────────
        if (perms.any { it.contains("READ_CONTACTS") }) {
            riskFactors.add("通讯录权限")
        }

        // ── 7. 定位权限 ────────────────────────────────────────────────
        if (perms.any { it.contains("ACCESS_FINE_LOCATION") || it.contains("ACCESS_COARSE_LOCATION") }) {
            riskFactors.add("定位权限")
        }

        // ── 8. 相机权限 ────────────────────────────────────────────────
        if (perms.any { it.contains("CAMERA") }) {
            riskFactors.add("相机权限")
        }

        // ── 9. 麦克风录音 ──────────────────────────────────────────────
        if (perms.any { it.contains("RECORD_AUDIO") }) {
            riskFactors.add("麦克风权限")
        }

        // ── 10. 解锁键盘锁 ─────────────────────────────────────────────
        if (perms.any { it.contains("DISABLE_KEYGUARD") }) {
            riskFactors.add("解锁键盘锁权限")
        }

        // ── 11. 开机自启 + 唤醒锁（两者同时具备才记风险） ───────────────
        if (perms.any { it.contains("RECEIVE_BOOT_COMPLETED") }) {
            if (perms.any { it.contains("WAKE_LOCK") }) {
                riskFactors.add("开机自启+唤醒锁")
            }
        }

        return riskFactors
    }

    /** 综合风险评估等级 */
    private fun assessLevel(riskFactors: List<String>, perms: Set<String>): RiskLevel {
        // 危险权限组合
        val hasSmsPerms = perms.any { it.contains("SMS") }
        val hasCallPerms = perms.any { it.contains("CALL") }

        // ── CRITICAL: 多权限组合威胁 ─────────────────────────────
        // 无障碍 + 设备管理器
        if (riskFactors.contains("无障碍服务") && riskFactors.contains("设备管理器")) {
            return RiskLevel.CRITICAL
        }
        // 无障碍 + 悬浮窗 + SMS
        if (riskFactors.contains("无障碍服务") && riskFactors.contains("悬浮窗权限") && hasSmsPerms) {
            return RiskLevel.CRITICAL
        }
        // 设备管理器 + SMS + Call
        if (riskFactors.contains("设备管理器") && hasSmsPerms && hasCallPerms) {
            return RiskLevel.CRITICAL
        }

        // ── HIGH: 仅一项高危权限即高 ─────────────────────────────
        if (riskFactors.contains("无障碍服务")) return RiskLevel.HIGH
        if (riskFactors.contains("设备管理器")) return RiskLevel.HIGH
        if (hasSmsPerms && hasCallPerms) return RiskLevel.HIGH
        // 风险项达到 4 项
        if (riskFactors.size >= 4) return RiskLevel.HIGH

        // ── SUSPICIOUS: 少量风险项 ─────────────────────────────
        if (riskFactors.isNotEmpty()) return RiskLevel.SUSPICIOUS

        return RiskLevel.SAFE
    }
}

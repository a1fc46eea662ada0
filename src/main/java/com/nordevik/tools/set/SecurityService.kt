/*
 * Runs a foreground service that checks installed and running apps every two seconds and stops,
 * freezes or uninstalls those that match a blacklist, a cached cloud virus list or a
 * permission-based risk rating. The companion object keeps the enabled flag, the heartbeat time
 * and the last cloud update time in one SharedPreferences file, so other components can read them
 * without binding. onStartCommand launches one coroutine on the IO dispatcher. That coroutine
 * refreshes cloud data, then calls scanAndHandle repeatedly and refreshes again roughly every
 * three minutes. Shell actions go through execShell, which prefers Shizuku, falls back to su, and
 * returns false when neither works. assessLevel matches the label strings that analyzeRisks
 * produces by exact text, so the two must change together.
 */
package com.nordevik.tools.set

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.app.AppOpsManager
import android.app.ActivityManager
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.view.accessibility.AccessibilityManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.nordevik.tools.MainActivity

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import rikka.shizuku.Shizuku

class SecurityService : Service() {

    /**
     * SupervisorJob stops one failing child from cancelling the scope. The IO dispatcher runs the
     * blocking file, package manager and process calls. scope.cancel in onDestroy ends the loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var monitorJob: Job? = null
    /**
     * Holds the names of user apps already analysed in stage 3 of scanAndHandle, so each app is
     * judged once rather than warned about every two seconds. This class only ever adds entries,
     * and the set lives in memory, so every user app is analysed again after the service is
     * recreated.
     */
    private val scannedPackages = mutableSetOf<String>()
    private val installReceiver = InstallReceiver()

    companion object {
        const val CHANNEL_ID = "security_monitor_channel"
        const val NOTIFICATION_ID = 10086
        const val PREF_NAME = "security_monitor_pref"
        const val KEY_ENABLED = "monitor_enabled"
        private const val KEY_HEARTBEAT = "last_heartbeat"
        private const val KEY_CLOUD_LAST_UPDATE = "cloud_last_update"
        // The heartbeat is written just before each pause. Its age therefore exceeds this interval
        // by much only when a pass runs long or the loop has stopped.
        const val SCAN_INTERVAL_MS = 2000L
        const val CLOUD_REFRESH_INTERVAL = 180_000L  // 3分钟

        fun isEnabled(context: Context): Boolean {
            return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false)
        }

        fun setEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, enabled).apply()
        }

        // On Android 8+, startForegroundService requires the service to call startForeground
        // promptly, and onCreate does so. The enabled flag is written after the start request, so
        // an exception from that request leaves the flag unchanged.
        fun start(context: Context) {
            val intent = Intent(context, SecurityService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            setEnabled(context, true)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SecurityService::class.java))
            setEnabled(context, false)
            // The flag is already cleared; a GuardService failure is ignored.
            try { GuardService.stop(context) } catch (e: Exception) {}
        }

        // Called once per loop iteration before the delay, with wall-clock milliseconds.
        // getHeartbeat returns 0 until the first iteration has run.
        fun setHeartbeat(context: Context) {
            context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit().putLong(KEY_HEARTBEAT, System.currentTimeMillis()).apply()
        }

        fun getHeartbeat(context: Context): Long {
            return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getLong(KEY_HEARTBEAT, 0)
        }

        // 0 means no refresh returning a non-negative count has been recorded.
        fun getCloudLastUpdate(context: Context): Long {
            return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getLong(KEY_CLOUD_LAST_UPDATE, 0)
        }

        fun setCloudLastUpdate(context: Context, time: Long) {
            context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit().putLong(KEY_CLOUD_LAST_UPDATE, time).apply()
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // startForeground comes before any other work so that a start through
        // startForegroundService is satisfied in time. updateNotification later replaces this
        // notification under the same id.
        startForeground(NOTIFICATION_ID, buildNotification("安全监控已启动", "正在后台守护中..."))
        // If GuardService fails to start, monitoring continues without it.
        try { GuardService.start(this) } catch (e: Exception) {}
        // Apps targeting Android 8+ get no implicit package broadcasts through the manifest, so
        // new installs are handled while the monitor runs. The system is the sender: exported.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        ContextCompat.registerReceiver(this, installReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand can run many times for one instance. The check makes repeated start calls
        // reuse the running loop instead of launching a second one. START_STICKY lets the system
        // recreate a killed service; onStartCommand then runs again with a null intent.
        if (monitorJob?.isActive != true) startMonitoring()
        return START_STICKY
    }

    override fun onDestroy() {
        // Unregistering pairs with the registration in onCreate. Cancelling the scope also cancels
        // monitorJob, so the pending delay throws CancellationException and the loop exits.
        unregisterReceiver(installReceiver)
        monitorJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the ongoing status without sound. The channel is needed only on
            // Android 8+, where a notification without a channel is not shown.
            val channel = NotificationChannel(CHANNEL_ID, "安全监控", NotificationManager.IMPORTANCE_LOW).apply {
                description = "后台实时监控新安装应用的风险"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    private fun buildNotification(title: String, content: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild.
        // FLAG_IMMUTABLE is required for apps targeting Android 12+.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification instead of adding a new
     * one, so only the last status set in a pass remains visible.
     */
    private fun updateNotification(title: String, content: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(title, content))
    }

    private fun startMonitoring() {
        monitorJob = scope.launch {
            // 刷新云端数据
            try {
                // Refresh errors are swallowed, so the first scan still runs on whatever map is
                // already cached.
                val count = VirusCloud.refresh(this@SecurityService)
                if (count >= 0) setCloudLastUpdate(this@SecurityService, System.currentTimeMillis())
            } catch (e: Exception) {}

            scanAndHandle()
            // The refresh timer starts after the first scan, so the next refresh comes about three
            // minutes after that scan.
            var lastCloudRefresh = System.currentTimeMillis()

            while (isActive) {
                setHeartbeat(this@SecurityService)
                delay(SCAN_INTERVAL_MS)
                scanAndHandle()

                // Example: with lastCloudRefresh at t=0, the first pass after t=180000 ms
                // refreshes. lastCloudRefresh changes only when refresh returns without throwing,
                // so a throwing refresh is retried on the next pass, about two seconds later.
                if (System.currentTimeMillis() - lastCloudRefresh > CLOUD_REFRESH_INTERVAL) {
                    try {
                        val count = VirusCloud.refresh(this@SecurityService)
                        if (count >= 0) setCloudLastUpdate(this@SecurityService, System.currentTimeMillis())
                        lastCloudRefresh = System.currentTimeMillis()
                    } catch (e: Exception) {}
                }
            }
        }
    }

    /**
     * Each pass has three stages: running blacklisted apps, running cloud-listed apps, then every
     * non-system installed package not yet seen. An exception ends the pass early, shows its
     * message in the notification, and the loop calls this method again after the next interval.
     */
    private suspend fun scanAndHandle() {
        try {
            val pm = packageManager
            val blacklist = SecurityBlacklist.get(this)
            var suspiciousCount = 0

            // 1. 强制关停运行中的高危黑名单应用
            if (blacklist.isNotEmpty()) {
                // Stage 1 ignores scannedPackages, so a blacklisted app that restarts is stopped
                // again on every pass that finds it running. Root and Shizuku are probed again for
                // each hit here.
                for (pkg in blacklist) {
                    if (isProcessRunning(pkg)) {
                        val stopped = execShell("am force-stop ${shellQuote(pkg)}", checkRoot(), shizukuOk())
                        suspiciousCount++
                        fireWarning(pkg, if (stopped) "高危名单应用正在运行，已强制关闭" else "高危名单应用正在运行，关闭失败", "高危")
                        updateNotification("已拦截高危应用", if (stopped) "$pkg 已被强制关闭" else "$pkg 关闭失败")
                    }
                }
            }

            // 1.5 拦截云端病毒库命中的运行中应用
            val virusMap = VirusCloud.getCachedMap(this)
            if (virusMap.isNotEmpty()) {
                for ((pkg, entry) in virusMap) {
                    if (isProcessRunning(pkg)) {
                        execShell("am force-stop ${shellQuote(pkg)}", checkRoot(), shizukuOk())
                        // The force-stop result is ignored; only the disable-user result chooses
                        // the message. --user 0 acts on the primary user only. Neither this stage
                        // nor stage 1 consults the whitelist.
                        val frozen = execShell("pm disable-user --user 0 ${shellQuote(pkg)}", checkRoot(), shizukuOk())
                        val reason = entry.desc.ifBlank { "云端病毒库命中" }
                        suspiciousCount++
                        fireWarning(pkg, "云端病毒：$reason")
                        updateNotification("已拦截云端病毒", if (frozen) "$pkg 已强制关闭并冻结" else "$pkg 冻结失败")
                    }
                }
            }
            // Android 13 and later use the PackageInfoFlags overload. GET_PERMISSIONS fills
            // requestedPermissions, which the permission risks below read.
            val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
                )
            } else {
                pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            }

            // Root and Shizuku are probed once for the whole installed-package loop, not once per
            // command.
            val hasRoot = checkRoot()
            val hasShizuku = shizukuOk()

            for (pkg in packages) {
                val pkgName = pkg.packageName
                if (pkgName == packageName) continue
                val appInfo = pkg.applicationInfo ?: continue
                if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) continue
                if (scannedPackages.contains(pkgName)) continue
                // The name is recorded before the whitelist and blacklist checks. A package added
                // to either list later in the service's life is therefore not re-examined in this
                // loop, although stage 1 still stops a blacklisted one that is running.
                scannedPackages.add(pkgName)

                // 白名单应用跳过
                if (SecurityWhitelist.get(this).contains(pkgName)) continue

                // 2. 高危名单中的应用：强制关停并冻结
                if (blacklist.contains(pkgName)) {
                    execShell("am force-stop ${shellQuote(pkgName)}", hasRoot, hasShizuku)
                    val frozen = execShell("pm disable-user --user 0 ${shellQuote(pkgName)}", hasRoot, hasShizuku)
                    val outcome = if (frozen) "已强制关闭并冻结" else "冻结失败"
                    suspiciousCount++
                    fireWarning(pkgName, "高危名单命中，$outcome", "高危")
                    updateNotification("高危名单命中", "${pm.getApplicationLabel(appInfo)} $outcome")
                    continue
                }

                // 官方验证通过 → 视为安全
                if (OfficialVerifier.isOfficial(this, pkg)) continue

                // 3. 风险分析与决策引擎（用于非官方应用）
                val risks = analyzeRisks(this, pkg, pkgName)
                // assessLevel receives the raw permission names as well as the labels, because its
                // SMS and CALL checks are substring tests on those names. Example: an app with an
                // enabled accessibility service, the overlay op allowed and SEND_SMS requested is
                // rated CRITICAL by the third rule.
                val requested = pkg.requestedPermissions?.toSet() ?: emptySet()
                val level = assessLevel(risks, requested)

                when (level) {
                    RiskLevel.CRITICAL -> {
                        val appName = pm.getApplicationLabel(appInfo).toString()
                        // Takes up to the first three labels in the order analyzeRisks added them.
                        // The fallback text is used only when risks is empty.
                        val reason = risks.take(3).joinToString("、").ifBlank { "极危行为" }
                        fireWarning(pkgName, "极危：$reason")
                        // The warning goes out two seconds before the uninstall command.
                        // suspiciousCount rises only when the uninstall exits with 0, so a failed
                        // uninstall leaves the count unchanged.
                        delay(2000)
                        val uninstalled = execShell("pm uninstall --user 0 ${shellQuote(pkgName)}", hasRoot, hasShizuku)
                        if (uninstalled) {
                            suspiciousCount++
                            updateNotification("已强制卸载", "$appName 被判定为极危并已卸载")
                        }
                    }
                    RiskLevel.HIGH -> {
                        // 4. 可疑应用：仅警报提示
                        val appName = pm.getApplicationLabel(appInfo).toString()
                        val reason = risks.take(3).joinToString("、").ifBlank { "高风险行为" }
                        fireWarning(pkgName, "高风险：$reason", "高危")
                        suspiciousCount++
                        updateNotification("发现高风险应用", "$appName 存在风险，建议处理")
                    }
                    // No action is taken. Because the name is already in scannedPackages, the app
                    // is not checked again until the service restarts.
                    RiskLevel.SUSPICIOUS, RiskLevel.SAFE -> {}
                }
            }

            // The summary appears only when nothing was stopped or counted in this pass.
            // packages.size includes system apps and apps already scanned.
            if (suspiciousCount == 0) {
                // packages.size counts every installed package, including system apps, this app
                // and packages skipped as already scanned.
                updateNotification("安全监控运行中", "已扫描 ${packages.size} 个应用，未发现新风险")
            }
        } catch (e: Exception) {
            // Names added to scannedPackages before the exception stay marked for later passes.
            updateNotification("监控异常", e.message ?: "未知错误")
        }
    }

    /** 弹出拦截警报通知；高危名单和高风险应用传 高危 */
    private fun fireWarning(pkgName: String, reason: String, level: String = "极危") {
        // Catches every exception, so a failed alert never aborts a scan pass.
        try {
            val pm = packageManager
            // Falls back to the package name when the lookup fails, for example after an
            // uninstall.
            val appName = try {
                val info = pm.getApplicationInfo(pkgName, 0)
                pm.getApplicationLabel(info).toString()
            } catch (e: Exception) { pkgName }
            WarningNotifier.fire(this, appName, pkgName, reason, level)
        } catch (e: Exception) {}
    }

    /** 检测指定包的进程是否正在运行 */
    private fun isProcessRunning(pkgName: String): Boolean {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Any failure here falls through to the /proc walk below.
            val procs = am.runningAppProcesses ?: emptyList()
            // An exact name or a "pkg:" prefix matches secondary processes such as
            // com.example:remote but not com.example2.
            if (procs.any { it.processName == pkgName || it.processName.startsWith("$pkgName:") }) return true
        } catch (e: Exception) {}
        // 未找到时再尝试 /proc 方式
        try {
            val procDir = File("/proc")
            if (procDir.exists()) {
                val found = (procDir.listFiles() ?: emptyArray()).any { dir ->
                    if (!dir.isDirectory || dir.name.toIntOrNull() == null) return@any false
                    val cmdline = File(dir, "cmdline")
                    if (cmdline.exists()) {
                        // cmdline is NUL-separated; the process name is its first field. A process
                        // that exits meanwhile reads as "" and the walk goes on.
                        val processName = try { cmdline.readText().substringBefore('\u0000').trim() } catch (e: Exception) { "" }
                        processName == pkgName || processName.startsWith("$pkgName:")
                    } else false
                }
                if (found) return true
            }
        } catch (e: Exception) {}
        return false
    }

    /** 根据风险项判断等级 */
    private fun assessLevel(risks: List<String>, requested: Set<String>): RiskLevel {
        // These are substring tests: "SMS" matches SEND_SMS, READ_SMS and any other name
        // containing SMS, and "CALL" likewise matches CALL_PHONE, READ_CALL_LOG and others. The
        // rules below run in order, and the first match decides the level.
        val hasSms = requested.any { it.contains("SMS") }
        val hasCall = requested.any { it.contains("CALL") }
        // 云端病毒库命中 → 极危
        if (risks.any { it.startsWith("⚠ 云端病毒库") }) return RiskLevel.CRITICAL
        // 无障碍 + 设备管理器 → 极危
        if (risks.contains("无障碍服务") && risks.contains("设备管理器")) return RiskLevel.CRITICAL
        // 无障碍 + 悬浮窗 + 短信 → 极危
        if (risks.contains("无障碍服务") && risks.contains("悬浮窗权限") && hasSms) return RiskLevel.CRITICAL
        // 设备管理器 + 短信 + 通话 → 极危
        if (risks.contains("设备管理器") && hasSms && hasCall) return RiskLevel.CRITICAL
        // 单独无障碍 → 高风险
        if (risks.contains("无障碍服务")) return RiskLevel.HIGH
        // 单独设备管理器 → 高风险
        if (risks.contains("设备管理器")) return RiskLevel.HIGH
        // 短信 + 通话权限同时有 → 高风险
        if (hasSms && hasCall) return RiskLevel.HIGH
        // 多个其他风险项 → 高风险
        if (risks.size >= 4) return RiskLevel.HIGH
        if (risks.isNotEmpty()) return RiskLevel.SUSPICIOUS
        return RiskLevel.SAFE
    }
}

/** 分析应用风险项 */
internal fun analyzeRisks(context: Context, pkg: PackageInfo, pkgName: String): List<String> {
    val risks = mutableListOf<String>()
    // Without applicationInfo the list stays empty, which assessLevel rates SAFE.
    val appInfo = pkg.applicationInfo ?: return risks
    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    // 云端病毒库命中（最高风险）
    val virusMap = VirusCloud.getCachedMap(context)
    // Uses the same cache as stage 1.5 of scanAndHandle, but here it applies to installed apps
    // whether or not they are running.
    virusMap[pkgName]?.let { entry ->
        risks.add("⚠ 云端病毒库：${entry.desc.ifBlank { "命中" }}")
    }
    // 悬浮窗
    try {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // On Android 10+, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow. Only
        // MODE_ALLOWED adds the label.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, appInfo.uid, pkgName)
        } else {
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, appInfo.uid, pkgName)
        }
        if (mode == AppOpsManager.MODE_ALLOWED) risks.add("悬浮窗权限")
    } catch (e: Exception) {}
    // 无障碍
    try {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // FEEDBACK_ALL_MASK lists enabled services of every feedback type.
        if (am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .any { it.resolveInfo.serviceInfo.packageName == pkgName }) {
            risks.add("无障碍服务")
        }
    } catch (e: Exception) {}
    // 设备管理器
    try {
        // Any active admin component of the package counts, whatever its class name.
        if (dpm.activeAdmins?.any { it.packageName == pkgName } == true) risks.add("设备管理器")
    } catch (e: Exception) {}
    // 权限组合
    val perms = pkg.requestedPermissions?.toSet() ?: emptySet()
    // Labels are added in a fixed order, and that order decides which three appear in
    // scanAndHandle's reason text.
    if (perms.any { it.contains("SEND_SMS") || it.contains("READ_SMS") || it.contains("RECEIVE_SMS") })
        risks.add("短信权限")
    if (perms.any { it.contains("CALL_PHONE") || it.contains("READ_CALL_LOG") })
        risks.add("通话权限")
    if (perms.any { it.contains("READ_CONTACTS") })
        risks.add("通讯录权限")
    if (perms.any { it.contains("ACCESS_FINE_LOCATION") || it.contains("ACCESS_COARSE_LOCATION") })
        risks.add("定位权限")
    if (perms.any { it.contains("CAMERA") })
        risks.add("相机权限")
    if (perms.any { it.contains("RECORD_AUDIO") })
        risks.add("麦克风权限")
    if (perms.any { it.contains("DISABLE_KEYGUARD") })
        risks.add("解锁键盘锁权限")
    // Only the two permissions together produce this label.
    if (perms.any { it.contains("RECEIVE_BOOT_COMPLETED") } && perms.any { it.contains("WAKE_LOCK") })
        risks.add("开机自启+唤醒锁")

    return risks
}

// ===== Root / Shizuku =====

internal fun checkRoot(): Boolean {
    // Finding any of these files counts as root. Whether su actually runs is shown only by
    // execWithRoot's exit value.
    val paths = arrayOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    )
    for (p in paths) if (File(p).exists()) return true
    return false
}

internal fun shizukuOk(): Boolean {
    return try {
        // Requires both a live binder and a granted permission. An exception, for example when
        // Shizuku is not attached, gives false.
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (e: Exception) { false }
}

internal fun execShell(cmd: String, hasRoot: Boolean, hasShizuku: Boolean): Boolean {
    return try {
        when {
            // Shizuku is pinged again in case it died after shizukuOk ran. When Shizuku is chosen
            // and fails, root is not tried. The result is true only for exit status 0.
            hasShizuku && Shizuku.pingBinder() -> execWithShizuku(cmd)
            hasRoot -> execWithRoot(cmd)
            else -> false
        }
    } catch (e: Exception) { false }
}

/**
 * Wraps the argument in single quotes and turns each quote into '\''; for example a'b becomes
 * 'a'\''b'.
 */
private fun shellQuote(arg: String): String = "'" + arg.replace("'", "'\\''") + "'"

private fun execWithRoot(cmd: String): Boolean {
    return try {
        // su reads commands from stdin. The trailing exit ends the shell with the command's own
        // status, so waitFor returns and exitValue reflects that command.
        val p = Runtime.getRuntime().exec("su")
        // destroy() closes the process's three streams, so no descriptor is left behind.
        try {
            val os = DataOutputStream(p.outputStream)
            os.writeBytes("$cmd\n")
            os.writeBytes("exit\n")
            os.flush()
            p.waitFor()
            p.exitValue() == 0
        } finally { p.destroy() }
    } catch (e: Exception) { false }
}

private fun execWithShizuku(cmd: String): Boolean {
    return try {
        // newProcess is looked up by reflection and made accessible. Any failure in the lookup or
        // the call returns false.
        val method = Shizuku::class.java.getDeclaredMethod(
            "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
        )
        method.isAccessible = true
        val p = method.invoke(null, arrayOf("sh", "-c", cmd), null, null) as? Process
        if (p != null) {
            // Reading stdout to the end before waitFor stops the child from blocking on a full
            // output pipe.
            BufferedReader(InputStreamReader(p.inputStream)).readText()
            p.waitFor()
            p.exitValue() == 0
        } else false
    } catch (e: Exception) { false }
}

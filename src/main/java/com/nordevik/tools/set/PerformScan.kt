package com.nordevik.tools.set

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full scan for the security page: risky apps from AdvancedScanner first (highest score first),
 * then the remaining user apps as official or safe. hasRoot and hasShizuku are not needed here;
 * acting on the results is left to the dialogs.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun performScan(
    loading: MutableState<Boolean>,
    context: Context,
    whitelist: MutableState<Set<String>>,
    blacklist: MutableState<Set<String>>,
    results: MutableState<List<ScanResult>>,
    blackHit: MutableState<ScanResult?>,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    toast: MutableState<String>
) {
    loading.value = true
    // Both lists are read again, so changes saved elsewhere (e.g. the install monitor) count.
    whitelist.value = SecurityWhitelist.get(context)
    blacklist.value = SecurityBlacklist.get(context)
    val wl = whitelist.value
    val bl = blacklist.value

    val (list, hit) = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val risks = AdvancedScanner.scanAll(context, wl, bl).map {
            ScanResult(it.packageName, it.appName, false, it.level, it.score, it.reasons, it.icon)
        }
        val riskPkgs = risks.map { it.packageName }.toSet()
        val others = mutableListOf<ScanResult>()
        // With the requested permissions, as AdvancedScanner scores them.
        @Suppress("DEPRECATION")
        for (pkg in pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            val appInfo = pkg.applicationInfo ?: continue
            if (pkg.packageName == context.packageName) continue
            if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) continue
            if (pkg.packageName in wl || pkg.packageName in riskPkgs) continue
            val (score, reasons) = VirusSignature.score(context, pkg)
            others.add(
                ScanResult(
                    packageName = pkg.packageName,
                    appName = pm.getApplicationLabel(appInfo).toString(),
                    isOfficial = OfficialVerifier.isOfficial(context, pkg),
                    level = RiskLevel.SAFE,
                    score = score,
                    reasons = reasons,
                    icon = try { pm.getApplicationIcon(pkg.packageName) } catch (_: Exception) { null }
                )
            )
        }
        // A frozen blacklisted app has been dealt with already, so only an enabled one raises the
        // black-hit dialog; otherwise freezing from that dialog would raise it again at once.
        val hit = risks.firstOrNull { r ->
            r.packageName in bl &&
                (try { pm.getApplicationInfo(r.packageName, 0).enabled } catch (_: Exception) { false })
        }
        Pair(risks + others, hit)
    }

    results.value = list
    blackHit.value = hit
    loading.value = false
    val riskCount = list.count { it.level != RiskLevel.SAFE }
    toast.value = if (riskCount == 0) "扫描完成，未发现风险应用" else "扫描完成，发现 $riskCount 个风险应用"
}

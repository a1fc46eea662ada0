/*
 * Finds risky non-system apps among installed packages. scanAll lists every installed package with
 * its permissions and skips this app, system apps and whitelisted apps. Blacklisted apps are
 * reported directly, and apps accepted by OfficialVerifier are dropped. Each remaining app goes
 * through scanOne, which takes a score and reasons from VirusSignature and maps the score to a
 * RiskLevel. scanByPackage runs the same scanOne for one package name, and the object keeps no
 * state between calls.
 */
package com.nordevik.tools.set

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build

/**
 * 高级扫描器:
 * 1. 跳过本应用、系统应用与用户白名单中的应用
 * 2. 用户黑名单中的应用直接判为高危
 * 3. 其余非官方应用按特征评分 (VirusSignature) 判定风险等级
 */
object AdvancedScanner {

    /**
     * A blacklisted app always gets score 100 and CRITICAL; otherwise scanOne derives level from
     * score.
     */
    data class DeepResult(
        val packageName: String,
        val appName: String,
        val icon: Drawable?,
        val score: Int,
        val reasons: List<String>,
        val level: RiskLevel
    )

    /**
     * 执行全系统扫描，仅返回非安全等级的结果，按分数从高到低排序。
     */
    fun scanAll(
        context: Context,
        whitelist: Set<String>,
        blacklist: Set<String>
    ): List<DeepResult> {
        val pm = context.packageManager
        val results = mutableListOf<DeepResult>()

        /**
         * Both branches request GET_PERMISSIONS, so each PackageInfo handed to VirusSignature
         * carries its permission data.
         */
        val allPkgs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getInstalledPackages(
                PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        }

        for (pkg in allPkgs) {
            if (pkg.packageName == context.packageName) continue
            // Without applicationInfo the system flag cannot be read, so such packages are
            // skipped.
            val appInfo = pkg.applicationInfo ?: continue

            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            if (isSystem) continue

            if (whitelist.contains(pkg.packageName)) continue

            // Order matters: a package in both lists is skipped by the whitelist, and a
            // blacklisted app is reported even if OfficialVerifier would accept it.
            if (blacklist.contains(pkg.packageName)) {
                val name = try {
                    pm.getApplicationLabel(appInfo).toString()
                } catch (_: Exception) {
                    pkg.packageName
                }
                val icon = try {
                    pm.getApplicationIcon(pkg.packageName)
                } catch (_: Exception) {
                    null
                }
                results.add(
                    DeepResult(
                        packageName = pkg.packageName,
                        appName = name,
                        icon = icon,
                        score = 100,
                        reasons = listOf("已在用户的高危名单中"),
                        level = RiskLevel.CRITICAL
                    )
                )
                // Skips scanOne, so a blacklisted app appears once, with its fixed score.
                continue
            }

            if (OfficialVerifier.isOfficial(context, pkg)) continue

            val result = scanOne(context, pkg)
            // Only scores of 20 or more reach the results.
            if (result.level != RiskLevel.SAFE) {
                results.add(result)
            }
        }

        /**
         * Blacklisted entries (100) sort above any lower score; ties keep install-list order,
         * since the sort is stable.
         */
        return results.sortedByDescending { it.score }
    }

    fun scanOne(
        context: Context,
        pkg: PackageInfo
    ): DeepResult {
        val pm = context.packageManager
        val pkgName = pkg.packageName
        val appInfo = pkg.applicationInfo

        val (score, reasons) = VirusSignature.score(context, pkg)

        // 按特征分数划分风险等级
        val level = when {
            score >= 80 -> RiskLevel.CRITICAL
            score >= 50 -> RiskLevel.HIGH
            score >= 20 -> RiskLevel.SUSPICIOUS
            else -> RiskLevel.SAFE
        }

        // applicationInfo may be null when called through scanByPackage, so the label falls back
        // to the package name.
        val name = if (appInfo != null) {
            try {
                pm.getApplicationLabel(appInfo).toString()
            } catch (_: Exception) {
                pkgName
            }
        } else pkgName

        val icon = try {
            pm.getApplicationIcon(pkgName)
        } catch (_: Exception) {
            null
        }

        return DeepResult(
            packageName = pkgName,
            appName = name,
            icon = icon,
            score = score,
            reasons = reasons,
            level = level
        )
    }

    /**
     * 扫描单个应用。
     */
    fun scanByPackage(context: Context, pkgName: String): DeepResult? {
        // Any failure, such as a package that is not installed, yields null instead of a result.
        return try {
            val pm = context.packageManager
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    pkgName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS)
            }
            scanOne(context, pkg)
        } catch (_: Exception) {
            null
        }
    }
}

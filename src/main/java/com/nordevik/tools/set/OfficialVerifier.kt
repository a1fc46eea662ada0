package com.nordevik.tools.set

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * 官方应用判定：由官方应用商店安装，或与系统平台同签名。
 */
object OfficialVerifier {

    // Package names of the official app stores and vendor installers.
    private val OFFICIAL_INSTALLERS = setOf(
        "com.android.vending",
        "com.huawei.appmarket",
        "com.hihonor.appmarket",
        "com.xiaomi.market",
        "com.heytap.market",
        "com.oppo.market",
        "com.bbk.appstore",
        "com.meizu.mstore",
        "com.sec.android.app.samsungapps",
        "com.amazon.venezia"
    )

    fun isOfficial(context: Context, pkg: PackageInfo): Boolean {
        val pm = context.packageManager
        // A failed installer lookup counts as an unknown installer, not as official.
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(pkg.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(pkg.packageName)
            }
        } catch (_: Exception) {
            null
        }
        if (installer != null && installer in OFFICIAL_INSTALLERS) return true

        // Signed with the platform key, like the system itself.
        return try {
            pm.checkSignatures("android", pkg.packageName) == PackageManager.SIGNATURE_MATCH
        } catch (_: Exception) {
            false
        }
    }
}

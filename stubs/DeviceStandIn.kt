// Stand-in for a phone: the sample apps of stubs/device-apps.json (labels, versions, requested
// permissions, installers, enabled state, overlay permission, running processes) put into
// Robolectric's PackageManager, AppOpsManager and ActivityManager, which the app reads as it would
// a device's.
package stubs

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.google.gson.JsonParser
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object DeviceStandIn {
    fun install(context: Context = RuntimeEnvironment.getApplication()) {
        val pm = context.packageManager
        val processes = mutableListOf<ActivityManager.RunningAppProcessInfo>()
        val apps = JsonParser.parseString(File("stubs/device-apps.json").readText()).asJsonObject.getAsJsonArray("apps")
        apps.forEachIndexed { index, element ->
            val app = element.asJsonObject
            val pkg = app["package"].asString
            val info = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = app["label"].asString
                flags = ApplicationInfo.FLAG_INSTALLED or (if (app["system"].asBoolean) ApplicationInfo.FLAG_SYSTEM else 0)
                uid = 10_100 + index
                // Every app gets target SDK 34, minimum SDK 24 and uid 10100 plus its place in the
                // data file, whichever app it is, where a phone takes these from each app's build
                // and install.
                targetSdkVersion = 34
                minSdkVersion = 24
                dataDir = "/data/user/0/$pkg"
            }
            shadowOf(pm).installPackage(PackageInfo().apply {
                packageName = pkg
                versionName = app["version"].asString
                longVersionCode = app["versionCode"].asLong
                applicationInfo = info
                requestedPermissions = app.getAsJsonArray("permissions").map { it.asString }.toTypedArray()
                app["signature"]?.let { @Suppress("DEPRECATION") run { signatures = arrayOf(Signature(it.asString)) } }
                firstInstallTime = 1_767_225_600_000L + index * 86_400_000L
                lastUpdateTime = firstInstallTime + 3_600_000L
            })
            app["installer"]?.let { shadowOf(pm).setInstallSourceInfo(pkg, it.asString, it.asString) }
            // Robolectric allows every op; a phone lets an app draw over others only once the user has.
            context.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, info.uid, pkg,
                if (app["overlay"]?.asBoolean == true) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT)
            if (!app["enabled"].asBoolean) {
                pm.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
            }
            app["pids"]?.asJsonArray?.forEachIndexed { n, pid ->
                val name = if (n == 0) pkg else "$pkg:remote"
                processes += ActivityManager.RunningAppProcessInfo(name, pid.asInt, arrayOf(pkg)).apply { uid = info.uid }
            }
        }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(processes)
    }
}

// Stand-in for the Shizuku server, the privileged shell that rikka.shizuku.Shizuku talks to on a
// device. Handed to Shizuku.onBinderReceived, it answers the handshake and carries out the shell
// commands the app sends (pm disable-user / enable / uninstall, am force-stop, kill -9) on
// Robolectric's package and process state, answering as a shell would: exit code and output.
package stubs

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

object ShizukuStandIn {
    /** Every command line received, in order. */
    val commands: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile private var granted = true
    private var application: IShizukuApplication? = null
    private val context: Context get() = RuntimeEnvironment.getApplication()

    fun install(granted: Boolean = true) {
        this.granted = granted
        commands.clear()
        Shizuku.onBinderReceived(Server, context.packageName)
    }

    fun uninstall() {
        Shizuku.onBinderReceived(null, context.packageName)
    }

    private object Server : IShizukuService.Stub() {
        override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
        override fun getUid() = 2000
        /**
         * Grants any permission asked about, where the real Shizuku server checks it.
         */
        override fun checkPermission(permission: String?) = PackageManager.PERMISSION_GRANTED
        override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
            val line = if (cmd.size == 3 && cmd[0] == "sh" && cmd[1] == "-c") cmd[2] else cmd.joinToString(" ")
            commands += line
            return Finished(run(split(line)))
        }
        override fun getSELinuxContext() = "u:r:shell:s0"
        /**
         * Always hands back the default given, where the real server reads the system property;
         * setting one below does nothing.
         */
        override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
        override fun setSystemProperty(name: String?, value: String?) {}
        /**
         * No user service is started; both calls only return -1, unlike the real server, which
         * manages user services.
         */
        override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?) = -1
        override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?) = -1
        override fun requestPermission(requestCode: Int) {
            // The user allows the request in Shizuku's dialog.
            granted = true
            application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
                putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
            })
        }
        override fun checkSelfPermission() = granted
        override fun shouldShowRequestPermissionRationale() = false
        override fun attachApplication(app: IShizukuApplication?, args: Bundle?) {
            application = app
            app?.bindApplication(Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, 2000)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
                putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
            })
        }
        override fun exit() {}
        override fun attachUserService(binder: IBinder?, options: Bundle?) {}
        override fun dispatchPackageChanged(intent: Intent?) {}
        override fun isHidden(uid: Int) = false
        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
        override fun getFlagsForUid(uid: Int, mask: Int) = 0
        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
    }

    private class Result(val code: Int, val out: String = "", val err: String = "")

    /** Splits a command line on blanks, keeping 'single-quoted' parts (with '\'' escapes) whole. */
    private fun split(line: String): List<String> {
        val words = mutableListOf<String>()
        val word = StringBuilder()
        var quoted = false
        var any = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\'' -> { quoted = !quoted; any = true }
                !quoted && c == '\\' && i + 1 < line.length -> { word.append(line[++i]); any = true }
                !quoted && c.isWhitespace() -> { if (any) words += word.toString(); word.clear(); any = false }
                else -> { word.append(c); any = true }
            }
            i++
        }
        if (any) words += word.toString()
        return words
    }

    private fun installed(pkg: String) = try {
        context.packageManager.getPackageInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS); true
    } catch (_: PackageManager.NameNotFoundException) { false }

    private fun run(args: List<String>): Result {
        val pm = context.packageManager
        val am = context.getSystemService(ActivityManager::class.java)
        val processes = am.runningAppProcesses ?: emptyList()
        val pkg = args.lastOrNull().orEmpty()
        fun unknown() = Result(1, err = "Error: Unknown package: $pkg\n")
        fun enabledState(state: Int, word: String): Result {
            if (!installed(pkg)) return unknown()
            pm.setApplicationEnabledSetting(pkg, state, 0)
            return Result(0, "Package $pkg new state: $word\n")
        }
        // Only these command shapes change package or process state; any other line, which a
        // device's shell would run, gets exit code 127 and changes nothing.
        return when {
            args == listOf("pm", "disable-user", "--user", "0", pkg) ->
                enabledState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, "disabled-user")
            args == listOf("pm", "enable", pkg) -> enabledState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, "enabled")
            args == listOf("pm", "uninstall", "--user", "0", pkg) -> {
                if (!installed(pkg)) return Result(1, "Failure [not installed for 0]\n")
                shadowOf(pm).deletePackage(pkg)
                shadowOf(am).setProcesses(processes.filter { it.pkgList?.contains(pkg) != true })
                Result(0, "Success\n")
            }
            args == listOf("am", "force-stop", pkg) -> {
                if (!installed(pkg)) return unknown()
                shadowOf(am).setProcesses(processes.filter { it.processName != pkg && !it.processName.startsWith("$pkg:") })
                Result(0)
            }
            args.size == 3 && args[0] == "kill" && args[1] == "-9" -> {
                val pid = args[2].toIntOrNull()
                if (processes.none { it.pid == pid }) return Result(1, err = "kill: (${args[2]}) - No such process\n")
                shadowOf(am).setProcesses(processes.filter { it.pid != pid })
                Result(0)
            }
            else -> Result(127, err = "sh: ${args.firstOrNull().orEmpty()}: inaccessible or not found\n")
        }
    }

    /** A process that has already run: its output waits in files, its exit code is known. */
    private class Finished(private val result: Result) : IRemoteProcess.Stub() {
        private fun file(text: String) = File.createTempFile("shizuku", ".txt").apply { writeText(text); deleteOnExit() }
        private val out = file(result.out)
        private val err = file(result.err)
        private val input = file("")
        override fun getOutputStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_WRITE_ONLY)
        override fun getInputStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getErrorStream(): ParcelFileDescriptor = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun waitFor() = result.code
        override fun exitValue() = result.code
        override fun destroy() {}
        /**
         * The process has already finished when it is handed back, so it never reports being alive
         * and waitForTimeout returns true at once.
         */
        override fun alive() = false
        override fun waitForTimeout(timeout: Long, unit: String?) = true
    }
}

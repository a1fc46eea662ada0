/*
 * Robolectric tests for background defence: the cloud card's sync, the monitor service and its
 * guard, the install receiver's risk ratings, the cloud cache refresh and the warning
 * notification. Each test sets up packages, device admins, accessibility services, overlay app ops
 * and the white and black lists through Robolectric shadows and the project's list stores. It then
 * runs a service or broadcast and reads the results back from posted notifications and the shell
 * commands ShizukuStandIn records. Services and receivers finish on other threads, so a local
 * waitUntil polls in real time for up to ten seconds. tearDown removes ShizukuStandIn,
 * CloudStandIn and the local HTTP server, so each test starts without them.
 */
package com.nordevik.tools.set

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.app.Application
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordevik.tools.MainActivity
import com.nordevik.tools.markAboutTodayNoShow
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.CloudStandIn
import stubs.DeviceStandIn
import stubs.ShizukuStandIn

/** The cloud card, the monitor service and its guard, the install receiver and their warnings. */
@RunWith(AndroidJUnit4::class)
class BackgroundDefenseTest {
    /**
     * An empty rule, because tests that need UI launch MainActivity themselves through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the manager from the context again.
     */
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)
    private var server: HttpServer? = null
    /**
     * Each installed app gets its own uid, and the overlay app op is set per uid.
     */
    private var nextUid = 20_000

    @After fun tearDown() {
        ShizukuStandIn.uninstall()
        CloudStandIn.stop()
        server?.stop(0)
    }

    /**
     * Real-time polling for conditions outside the composition, such as notifications and recorded
     * commands; it fails with the given label after 10 seconds.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Titles of the warnings posted so far. */
    private fun warnings() = shadowOf(nm).allNotifications
        .filter { it.channelId == WarningNotifier.CHANNEL_ID }
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.toSet()

    /** A sideloaded user app labelled with its package name, asking for android.permission.[perms]. */
    private fun install(pkg: String, vararg perms: String, installer: String? = null): Int {
        // The label is the package name itself, so warnings for these apps are titled
        // 【level】package.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg; uid = nextUid++ }
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = info; requestedPermissions = perms.map { "android.permission.$it" }.toTypedArray()
        })
        // Both the initiating and the installing package are set to installer; com.android.vending
        // is used below as an official store.
        installer?.let { shadowOf(ctx.packageManager).setInstallSourceInfo(pkg, it, it) }
        return info.uid
    }

    /** Straight to a receiver of its own, for the rating rules. */
    private fun broadcast(action: String, pkg: String) =
        InstallReceiver().onReceive(ctx, Intent(action, Uri.fromParts("package", pkg, null)))

    /** As the system sends it when [pkg] is installed or updated, to whatever receiver is registered. */
    private fun send(action: String, pkg: String) {
        ctx.sendBroadcast(Intent(action, Uri.parse("package:$pkg")))
        // Idling the main looper runs any receivers the broadcast reached before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the text of the first notification with exactly that title, or null if there is
     * none.
     */
    private fun warningText(title: String) = shadowOf(nm).allNotifications
        .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** A cloud server answering every request with [reply]. */
    private fun serve(reply: String) {
        server?.stop(0)
        // Port 0 lets the system choose a free loopback port, and the port chosen is then written
        // into the URL below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = reply.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // The address is published through the virus.cloud.url system property, and the refresh
        // calls in these tests go to it.
        System.setProperty("virus.cloud.url", "http://127.0.0.1:${server!!.address.port}/")
    }

    @Test fun cloudCardSyncsAndKeepsTheCacheOnFailure() {
        CloudStandIn.start()
        // Marks the about dialog as seen today, so it does not cover the screen on launch.
        markAboutTodayNoShow(ctx)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("安全模式").performClick()
            compose.onNodeWithText("防御设置").performClick()
            compose.onNodeWithText("已缓存 0 条 · 从未更新").assertExists()
            // Counts the 正常 labels before syncing, since afterwards exactly one more must show.
            val normal = compose.onAllNodesWithText("正常").fetchSemanticsNodes().size

            compose.onNodeWithText("立即同步").performClick()
            // CloudStandIn serves two entries, so a successful sync reports 共 2 条.
            compose.waitUntil(5_000) { shown("云端病毒库已更新，共 2 条") }
            compose.onNodeWithText("已缓存 2 条 · 刚刚更新").assertExists()
            // 当前状态 → 云端病毒库 turns 正常
            compose.onAllNodesWithText("正常").assertCountEquals(normal + 1)

            // A failing server must leave the shown count and time, and the stored cache of 2,
            // unchanged.
            CloudStandIn.failing = true
            compose.onNodeWithText("立即同步").performClick()
            compose.waitUntil(5_000) { shown("同步失败，继续使用本地缓存") }
            compose.onNodeWithText("已缓存 2 条 · 刚刚更新").assertExists()
            assertEquals(2, VirusCloud.getCached(ctx).size)
        }
    }

    @Test fun monitorStopsFreezesAndRatesNewAppsOnce() {
        DeviceStandIn.install()
        ShizukuStandIn.install()
        CloudStandIn.start()
        // com.example.game is blacklisted.
        SecurityBlacklist.save(ctx, setOf("com.example.game"))
        // Both would rate HIGH: one is whitelisted, the other comes from an official store.
        install("com.example.trusted", "SEND_SMS", "CALL_PHONE")
        install("com.example.store", "SEND_SMS", "CALL_PHONE", installer = "com.android.vending")
        SecurityWhitelist.save(ctx, setOf("com.example.trusted"))
        // A device admin under a class name of its own: HIGH.
        install("com.example.admin")
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName("com.example.admin", "com.example.admin.Guard"))

        val service = Robolectric.buildService(SecurityService::class.java).create().startCommand(0, 1)
        try {
            // The monitor goes to the foreground under its own notification id and starts
            // GuardService next.
            assertEquals(SecurityService.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)
            assertEquals(GuardService::class.java.name,
                shadowOf(ctx as Application).nextStartedService.component?.className)
            // The summary shows only after a pass that finds nothing new: the second one.
            waitUntil("second pass") {
                shadowOf(nm).getNotification(SecurityService.NOTIFICATION_ID)
                    ?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "安全监控运行中"
            }
            // The run fetched the cloud library, so CloudStandIn's two entries are now cached.
            assertEquals(2, VirusCloud.getCached(ctx).size)
            val commands = ShizukuStandIn.commands.toList()
            // The CRITICAL cleaner is stopped, frozen and uninstalled; the blacklisted game is
            // stopped and frozen only.
            for (c in listOf(
                "am force-stop 'com.example.cleaner'", "pm disable-user --user 0 'com.example.cleaner'",
                "pm uninstall --user 0 'com.example.cleaner'",
                "am force-stop 'com.example.game'", "pm disable-user --user 0 'com.example.game'"
            )) assertTrue(c, c in commands)
            // Only one uninstall in total: HIGH apps are frozen, not removed.
            assertEquals(1, commands.count { it.startsWith("pm uninstall") })
            // trusted and store get no warning, one through the whitelist and one through its
            // store installer, while the device admin is rated HIGH.
            assertEquals(setOf("【极危】清理大师", "【高危】小游戏", "【高危】手电筒", "【高危】com.example.admin"), warnings())
            assertTrue(SecurityService.getHeartbeat(ctx) > 0)
        } finally {
            // Destroyed in finally, so the service is torn down even when an assertion fails.
            service.destroy()
        }
    }

    @Test fun guardRestartsStaleMonitorAndOffStopsBoth() {
        val app = shadowOf(ctx as Application)
        SecurityService.setEnabled(ctx, true) // no heartbeat yet: stale
        val guard = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Monitoring is on with no heartbeat, so the guard's first check starts SecurityService.
        assertEquals(SecurityService::class.java.name, app.nextStartedService?.component?.className)

        SecurityService.setHeartbeat(ctx)
        // A fresh heartbeat means the next check, one interval later, starts nothing.
        ShadowLooper.idleMainLooper(GuardService.CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)
        assertNull(app.nextStartedService)

        // stop stops the monitor first and then the guard.
        SecurityService.stop(ctx)
        assertEquals(SecurityService::class.java.name, app.nextStoppedService.component?.className)
        assertEquals(GuardService::class.java.name, app.nextStoppedService.component?.className)
        ShadowLooper.idleMainLooper(GuardService.CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)
        // At its next check the guard has stopped itself and started nothing.
        assertTrue(shadowOf(guard.get()).isStoppedBySelf)
        assertNull(app.nextStartedService)
    }

    @Test fun monitorHandlesNewInstallsWhileItRuns() {
        ShizukuStandIn.install()
        CloudStandIn.start()
        markAboutTodayNoShow(ctx)
        val black = "com.example.black"
        val crit = "com.example.crit"
        install(black)
        install(crit, "READ_SMS", "READ_CALL_LOG") // with device admin: CRITICAL
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(crit, "$crit.Lock"))
        // The monitor rates each app once a run: whitelisted through its first pass, both are left to the receiver.
        SecurityWhitelist.save(ctx, setOf(black, crit))
        SecurityBlacklist.save(ctx, setOf(black))
        val service = ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("安全模式").performClick()
            compose.waitUntil(10_000) { shown("扫描概览") }
            // The only toggle on the security page turns monitoring on, and the service is then
            // built from exactly the intent that it started.
            compose.onNode(isToggleable()).performClick()
            Robolectric.buildService(SecurityService::class.java, shadowOf(ctx as Application).nextStartedService)
                .create().startCommand(0, 1)
        }
        try {
            waitUntil("first pass") {
                shadowOf(nm).getNotification(SecurityService.NOTIFICATION_ID)
                    ?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "安全监控运行中"
            }
            // The whitelist is emptied after the first pass, so from now on the receiver rates
            // both apps.
            SecurityWhitelist.save(ctx, emptySet())

            send(Intent.ACTION_PACKAGE_ADDED, black)
            waitUntil("frozen") { warningText("【高危】$black") == "新安装的高危应用，已冻结" }
            // The blacklisted HIGH app is frozen and then stopped, in that order, and no other
            // command ran.
            assertEquals(listOf("pm disable-user --user 0 $black", "am force-stop $black"), ShizukuStandIn.commands.toList())
            assertFalse(ctx.packageManager.getApplicationInfo(black, 0).enabled)

            send(Intent.ACTION_PACKAGE_ADDED, crit)
            // The CRITICAL app is uninstalled, which removes it from the installed packages.
            waitUntil("uninstalled") { ctx.packageManager.getInstalledPackages(0).none { it.packageName == crit } }
            assertEquals("pm uninstall --user 0 $crit", ShizukuStandIn.commands.last())
            assertTrue(warningText("【极危】$crit")!!.startsWith("新安装应用被判定为极危"))

            // Reinstalling a blacklisted app freezes it again, with a warning text of its own.
            send(Intent.ACTION_PACKAGE_REPLACED, black)
            waitUntil("frozen again") { warningText("【高危】$black") == "高危应用尝试重装，已再次冻结" }

            // With neither Root nor Shizuku nothing is frozen, and the warnings say so.
            ShizukuStandIn.uninstall()
            // Without Shizuku or Root the freeze fails, and the warning text says 冻结失败.
            send(Intent.ACTION_PACKAGE_REPLACED, black)
            waitUntil("not frozen again") { warningText("【高危】$black") == "高危应用尝试重装，冻结失败" }
            send(Intent.ACTION_PACKAGE_ADDED, black)
            waitUntil("not frozen") { warningText("【高危】$black") == "新安装的高危应用，冻结失败" }
            ShizukuStandIn.install()
        } finally {
            service.destroy()
        }
        // After destroy, no InstallReceiver is registered any more and a further broadcast runs no
        // command.
        val commands = ShizukuStandIn.commands.toList()
        send(Intent.ACTION_PACKAGE_REPLACED, black)
        assertTrue(shadowOf(ctx as Application).registeredReceivers.none { it.broadcastReceiver is InstallReceiver })
        assertEquals(commands, ShizukuStandIn.commands.toList())
    }

    @Test fun riskLevelCombinations() {
        ShizukuStandIn.install()
        // Collected while apps are created and handed to the accessibility manager in one call
        // once every app exists.
        val a11y = mutableListOf<AccessibilityServiceInfo>()
        val dpm = shadowOf(ctx.getSystemService(DevicePolicyManager::class.java))
        val appOps = ctx.getSystemService(AppOpsManager::class.java)
        fun app(pkg: String, vararg perms: String, accessibility: Boolean = false, admin: Boolean = false, overlay: Boolean = false): String {
            val uid = install(pkg, *perms)
            if (accessibility) a11y += AccessibilityServiceInfo().apply {
                resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = pkg; name = "$pkg.A11y" } }
            }
            if (admin) dpm.setActiveAdmin(ComponentName(pkg, "$pkg.Admin"))
            // Robolectric allows every op until told otherwise.
            appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg,
                if (overlay) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT)
            return pkg
        }
        val sms = "READ_SMS"
        val call = "READ_CALL_LOG" // CALL, as assessLevel matches it
        // Expected outcome per package: the warning level, plus uninstall when it was removed, or
        // - for nothing at all.
        val expected = mapOf(
            app("c.a11y.admin", accessibility = true, admin = true) to "极危+uninstall",
            app("c.a11y.overlay.sms", sms, accessibility = true, overlay = true) to "极危+uninstall",
            app("c.admin.sms.call", sms, call, admin = true) to "极危+uninstall",
            app("h.a11y", accessibility = true) to "高危",
            app("h.admin", admin = true) to "高危",
            app("h.sms.call", sms, call) to "高危",
            app("h.four", "READ_CONTACTS", "ACCESS_COARSE_LOCATION", "CAMERA", "RECORD_AUDIO") to "高危",
            app("s.three", "READ_CONTACTS", "CAMERA", "RECORD_AUDIO") to "-",
            app("s.overlay.sms", sms, overlay = true) to "-",
            app("safe", "INTERNET") to "-",
            app("w.a11y.admin", accessibility = true, admin = true) to "-" // whitelisted below
        )
        // w.a11y.admin would rate CRITICAL, but the whitelist keeps it from being rated at all.
        SecurityWhitelist.save(ctx, setOf("w.a11y.admin"))
        shadowOf(ctx.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(a11y)
        // Sent straight to a new InstallReceiver, so ratings do not depend on a running monitor.
        expected.keys.forEach { broadcast(Intent.ACTION_PACKAGE_ADDED, it) }

        // Takes the higher level if both warnings exist and joins the parts, for example
        // 极危+uninstall.
        fun outcome(pkg: String) = listOfNotNull(
            listOf("极危", "高危").firstOrNull { "【$it】$pkg" in warnings() },
            "uninstall".takeIf { "pm uninstall --user 0 $pkg" in ShizukuStandIn.commands }
        ).joinToString("+").ifEmpty { "-" }
        // Waits only for packages that expect an outcome; the final comparison then also requires
        // the - ones to have none.
        waitUntil("ratings") { expected.filterValues { it != "-" }.all { (pkg, o) -> outcome(pkg) == o } }
        assertEquals(expected, expected.keys.associateWith { outcome(it) })
    }

    @Test fun cloudRefreshKeepsCacheOnBadRepliesAndNeedsUpdate() = runBlocking {
        assertTrue(VirusCloud.needsUpdate(ctx)) // never fetched
        // Two entries, one without id or desc, are both accepted, so refresh returns 2.
        serve("""{"code":0,"data":[{"id":"1","package":"a.b","desc":"x"},{"package":"c.d"}]}""")
        assertEquals(2, VirusCloud.refresh(ctx))
        val stamp = VirusCloud.getLastUpdate(ctx)
        assertFalse(VirusCloud.needsUpdate(ctx))

        // A non-zero code and a malformed entry give -1, and a missing data array gives 0; none of
        // them changes the cache or its timestamp.
        for ((reply, result) in listOf(
            """{"code":3,"data":[]}""" to -1,
            """{"code":0}""" to 0,
            """{"code":0,"data":[{"package":"e.f"},7]}""" to -1
        )) {
            serve(reply)
            assertEquals(reply, result, VirusCloud.refresh(ctx))
            assertEquals(reply, setOf("a.b", "c.d"), VirusCloud.getCachedPackageSet(ctx))
            assertEquals(reply, stamp, VirusCloud.getLastUpdate(ctx))
        }

        // With a stamp 25 hours old, needsUpdate is true under its default limit but false with a
        // 26-hour limit.
        ctx.getSharedPreferences("virus_cloud_cache", Context.MODE_PRIVATE).edit()
            .putLong("last_update", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        assertTrue(VirusCloud.needsUpdate(ctx))
        assertFalse(VirusCloud.needsUpdate(ctx, 26))
    }

    @Test fun warningNamesAppAndOpensSecurityPage() {
        WarningNotifier.fire(ctx, "清理大师", "com.example.cleaner", "云端病毒：恶意扣费", "极危")
        WarningNotifier.fire(ctx, "手电筒", "com.example.flashlight", "高风险：短信权限", "极危")
        // Two packages give two notifications, because the id comes from the package name's hash.
        assertEquals(2, shadowOf(nm).allNotifications.size) // one per package
        val n = shadowOf(nm).allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "【极危】清理大师" }
        assertEquals("云端病毒：恶意扣费", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The channel is created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.channelId).importance)

        markAboutTodayNoShow(ctx)
        // The app is already on 首页: the tap reaches the running activity through onNewIntent.
        ActivityScenario.launch(MainActivity::class.java).use { running ->
            compose.onNodeWithText("进程管理").assertDoesNotExist()
            running.onActivity {
                // onNewIntent is protected, so reflection calls it with the intent saved inside
                // the notification's PendingIntent.
                Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                    .apply { isAccessible = true }.invoke(it, shadowOf(n.contentIntent).savedIntent)
                // As the platform's apply loop would, hand the flag's change to the composition.
                Snapshot.sendApplyNotifications()
            }
            // The extra switched the running activity to the security page.
            compose.onNodeWithText("进程管理").assertExists()
        }
    }
}

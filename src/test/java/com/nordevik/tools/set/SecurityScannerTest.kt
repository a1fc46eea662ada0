package com.nordevik.tools.set

import android.app.AppOpsManager
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordevik.tools.MainActivity
import com.nordevik.tools.markAboutTodayNoShow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CloudStandIn
import stubs.DeviceStandIn
import stubs.ShizukuStandIn

/**
 * Package names of sample apps from the device data; these three are the ones the tests whitelist,
 * blacklist or act on by name.
 */
private const val FLASHLIGHT = "com.example.flashlight"
private const val CLEANER = "com.example.cleaner"
private const val GAME = "com.example.game"

/** The 安全模式 page on the sample device (cloud list loaded), opened from the home page. */
@RunWith(AndroidJUnit4::class)
// Wider than 320dp, a dialog holding a text field never idles under Robolectric (its issue 8460).
@Config(qualifiers = "w320dp-h2000dp")
class SecurityScannerTest {
    /**
     * createEmptyComposeRule launches no activity itself, so openPage starts MainActivity through
     * ActivityScenario and this rule only finds and drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val pm get() = context.packageManager

    @Before fun setUp() {
        markAboutTodayNoShow(context)
        DeviceStandIn.install()
        CloudStandIn.start()
        runBlocking { VirusCloud.refresh(context) }
    }

    /**
     * Handing Shizuku a null binder keeps a test that opens the page with shizuku = false from
     * inheriting the previous test's server; stopping the cloud also clears its URL property.
     */
    @After fun tearDown() {
        ShizukuStandIn.uninstall()
        CloudStandIn.stop()
    }

    private fun openPage(shizuku: Boolean = true, body: () -> Unit) {
        if (shizuku) ShizukuStandIn.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("安全模式").performClick()
            if (shizuku) waitFor("扫描概览")
            // On failure the whole semantics tree is printed and then the throwable is rethrown;
            // runCatching swallows any error from printing so the original one still surfaces.
            try { body() } catch (e: Throwable) { e.printStackTrace(); runCatching { println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)) }; throw e }
        }
    }

    /**
     * Polls until at least one node's text matches, whole text unless substring is true; after 10
     * seconds waitUntil throws and the test fails.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches the clickable card whose merged texts include the app label, so the chained
     * assertions on level, score and reasons apply to the whole card.
     */
    private fun card(name: String) = compose.onNode(hasClickAction() and hasText(name))
    private fun rescan() = compose.onNodeWithContentDescription("重新扫描").performClick()

    /**
     * Without a privileged shell, neither the rescan button nor the monitor switch acts: no
     * completion toast appears, the switch stays off with a prompt, and SecurityService reports
     * disabled.
     */
    @Test fun withoutPrivilegeNothingScansAndTheMonitorStaysOff() = openPage(shizuku = false) {
        compose.onNodeWithText("必须授予 Root 或 Shizuku 权限").assertExists()
        rescan()
        compose.onNodeWithText("扫描完成", substring = true).assertDoesNotExist()
        compose.onNodeWithText("必须授予 Root 或 Shizuku 权限").assertExists()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("请先授予 Root 或 Shizuku 权限").assertExists()
        compose.onNodeWithText("已关闭").assertExists()
        compose.onNode(isToggleable()).assertIsOff()
        assertFalse(SecurityService.isEnabled(context))
    }

    /**
     * The seven non-system sample apps split into 1 blacklist hit (reader), 3 risky (cleaner,
     * flashlight, wallpaper), 2 official and 1 other safe app (the game).
     */
    @Test fun openingScansAndListsTheSectionsAndTheButtonRescans() {
        SecurityBlacklist.save(context, setOf("com.example.reader")) // frozen, so no black-hit dialog
        openPage {
            listOf("⚠ 高危名单命中 (1)", "风险应用 (3)", "✓ 官方认证 (2)", "其他安全应用 (1)")
                .forEach { compose.onNodeWithText(it).assertExists() }
            // The cloud verdict appears among the cleaner's reasons because setUp loaded the virus
            // list.
            card("清理大师").assert(hasText("极危")).assert(hasText("90 分"))
                .assert(hasText("⚠ 云端病毒库：恶意扣费", substring = true))
            card("手电筒").assert(hasText("高危")).assert(hasText("短信权限、通话权限", substring = true))
            card("壁纸").assert(hasText("可疑")).assert(hasText("相机权限", substring = true))
            card("阅读").assert(hasText("极危")).assert(hasText("已在用户的高危名单中"))
            card("便签").assert(hasText("安全"))
            // Safe and sideloaded, scored all the same: the coarse location it asks for.
            card("小游戏").assert(hasText("安全")).assert(hasText("10 分")).assert(hasText("定位权限"))

            // After the flashlight is whitelisted and the page rescanned, its card is gone, the
            // risky header drops from 3 to 2 and the whitelist chip shows 1.
            SecurityWhitelist.save(context, setOf(FLASHLIGHT))
            rescan()
            waitFor("扫描完成，发现 3 个风险应用")
            compose.onNodeWithText("风险应用 (2)").assertExists()
            compose.onNodeWithText("白名单 1").assertExists()
            card("手电筒").assertDoesNotExist()
        }
    }

    @Test fun detailActsThroughShizukuAndItsListTogglesPersistForTheNextScan() = openPage {
        card("手电筒").performClick()
        compose.onNodeWithText("冻结").performClick()
        waitFor("已冻结 手电筒")
        assertTrue("pm disable-user --user 0 $FLASHLIGHT" in ShizukuStandIn.commands)
        assertFalse(pm.getApplicationInfo(FLASHLIGHT, 0).enabled)

        card("壁纸").performClick()
        compose.onNodeWithText("卸载").performClick()
        waitFor("已卸载 壁纸")
        assertTrue("pm uninstall --user 0 com.example.wallpaper" in ShizukuStandIn.commands)

        // Both list buttons flip to their remove labels in place; the saved sets are checked after
        // leaving each detail with back.
        card("清理大师").performClick()
        compose.onNodeWithText("加入白名单").performClick()
        compose.onNodeWithText("加入高危").performClick()
        compose.onNodeWithText("移出白名单").assertExists()
        compose.onNodeWithText("移出高危").assertExists()
        Espresso.pressBack()
        card("小游戏").performClick()
        compose.onNodeWithText("加入高危").performClick()
        Espresso.pressBack()
        assertEquals(setOf(CLEANER), SecurityWhitelist.get(context))
        assertEquals(setOf(CLEANER, GAME), SecurityBlacklist.get(context))

        // On the rescan the whitelist wins for the cleaner, which is in both lists. Blacklisting
        // turns the game from safe at 10 points into critical at 100, and since it is still
        // enabled it raises the blacklist dialog.
        rescan()
        waitFor("⚠ 高危名单命中 (1)")
        card("清理大师").assertDoesNotExist() // whitelisted, though also blacklisted
        card("小游戏").assert(hasText("极危")).assert(hasText("100 分"))
        compose.onNodeWithText("发现高危名单应用").assertExists()
    }

    /**
     * The dialog's close button only dismisses it and sends no command; a rescan raises it again
     * while the game stays enabled.
     */
    @Test fun blackHitDialogFreezesOrUninstallsAndRescans() {
        SecurityBlacklist.save(context, setOf(GAME))
        openPage {
            waitFor("发现高危名单应用")
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithText("发现高危名单应用").assertDoesNotExist()
            assertTrue(ShizukuStandIn.commands.isEmpty())

            rescan()
            waitFor("发现高危名单应用")
            compose.mainClock.advanceTimeBy(2500) // the scan's toast goes away
            // With no completion text left, the one awaited after freezing can only come from the
            // rescan that the dialog's freeze action starts.
            compose.onNodeWithText("扫描完成", substring = true).assertDoesNotExist()
            compose.onNodeWithText("冻结应用").performClick()
            waitFor("扫描完成", substring = true)
            assertFalse(pm.getApplicationInfo(GAME, 0).enabled)
            compose.onNodeWithText("发现高危名单应用").assertDoesNotExist() // frozen now
            card("小游戏").assertExists()

            // The game is frozen now and no longer raises the dialog, so adding the flashlight
            // makes the dialog pick it; the test then waits up to 10 seconds for its card to go.
            SecurityBlacklist.save(context, setOf(GAME, FLASHLIGHT))
            rescan()
            waitFor("发现高危名单应用")
            compose.onNodeWithText("卸载").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasClickAction() and hasText("手电筒")).fetchSemanticsNodes().isEmpty() }
            assertTrue("pm uninstall --user 0 $FLASHLIGHT" in ShizukuStandIn.commands)
            compose.onNodeWithText("发现高危名单应用").assertDoesNotExist()
        }
    }

    /**
     * The whitelist manager finds the flashlight by a fragment of its label, the blacklist manager
     * the game by package name. Each add or remove is already in the store right after the click.
     */
    @Test fun listManagersSearchAddAndRemove() = openPage {
        compose.onNodeWithText("白名单 0").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("手电")
        waitFor("添加")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("已加入 (1)").assertExists()
        assertEquals(setOf(FLASHLIGHT), SecurityWhitelist.get(context))
        compose.onAllNodesWithText("移除")[1].performClick()
        compose.onNodeWithText("已加入 (0)").assertExists()
        assertEquals(emptySet<String>(), SecurityWhitelist.get(context))
        compose.onNodeWithText("关闭").performClick()

        compose.onNodeWithText("高危 0").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(GAME)
        waitFor("添加")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("高危 1").assertExists()
        assertEquals(setOf(GAME), SecurityBlacklist.get(context))
    }

    /**
     * Robolectric queues started and stopped service intents; nextStartedService and
     * nextStoppedService each take the oldest one, here the ones the switch sent for
     * SecurityService.
     */
    @Test fun monitorSwitchStartsAndStopsTheService() = openPage {
        val app = shadowOf(context)
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("监控中").assertExists()
        compose.onNodeWithText("后台监控已启动").assertExists()
        assertTrue(SecurityService.isEnabled(context))
        assertEquals(SecurityService::class.java.name, app.nextStartedService.component?.className)

        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("已关闭").assertExists()
        compose.onNodeWithText("后台监控已停止").assertExists()
        assertFalse(SecurityService.isEnabled(context))
        assertEquals(SecurityService::class.java.name, app.nextStoppedService.component?.className)
    }

    // ── rules ──

    @Test fun scoreThresholdsAreEightyFiftyTwenty() {
        // Thresholds include their own value: CAMERA alone gives exactly 20 and is suspicious, the
        // SMS pair with DISABLE_KEYGUARD gives exactly 50 and is high, and adding
        // RECEIVE_BOOT_COMPLETED and WAKE_LOCK to the 75 set reaches 80, critical.
        val pkg = "com.test.sig"
        // The uid and package must match the PackageInfo built below; setting the op to ignored
        // keeps Robolectric's default of allowing every op from applying to this made-up package.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, 12_345, pkg, AppOpsManager.MODE_IGNORED)
        // Scores a hand-built PackageInfo that is never installed; permissions are passed without
        // the android.permission. prefix, which is added here.
        fun scan(vararg perms: String) = AdvancedScanner.scanOne(context, PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; uid = 12_345 }
            requestedPermissions = perms.map { "android.permission.$it" }.toTypedArray()
        }).let { it.score to it.level }
        val sms = arrayOf("SEND_SMS", "CALL_PHONE")
        assertEquals(15 to RiskLevel.SAFE, scan("READ_CONTACTS", "RECEIVE_BOOT_COMPLETED", "WAKE_LOCK"))
        assertEquals(20 to RiskLevel.SUSPICIOUS, scan("CAMERA"))
        assertEquals(45 to RiskLevel.SUSPICIOUS, scan(*sms, "READ_CONTACTS"))
        assertEquals(50 to RiskLevel.HIGH, scan(*sms, "DISABLE_KEYGUARD"))
        assertEquals(75 to RiskLevel.HIGH, scan(*sms, "READ_CONTACTS", "ACCESS_FINE_LOCATION", "CAMERA"))
        assertEquals(80 to RiskLevel.CRITICAL,
            scan(*sms, "READ_CONTACTS", "ACCESS_FINE_LOCATION", "CAMERA", "RECEIVE_BOOT_COMPLETED", "WAKE_LOCK"))
    }

    /**
     * notes qualifies by its store installer and the flashlight has none. The system package
     * installer is not accepted. com.test.platform has no installer and qualifies only by sharing
     * its signature with the installed android package.
     */
    @Test fun officialMeansAStoreInstallerOrThePlatformSignature() {
        fun official(pkg: String) = OfficialVerifier.isOfficial(context, pm.getPackageInfo(pkg, 0))
        assertTrue(official("com.example.notes")) // installed by com.android.vending
        assertFalse(official(FLASHLIGHT)) // sideloaded
        shadowOf(pm).setInstallSourceInfo(GAME, "com.android.packageinstaller", "com.android.packageinstaller")
        assertFalse(official(GAME)) // the package installer is no store
        @Suppress("DEPRECATION")
        listOf("android", "com.test.platform").forEach { pkg ->
            shadowOf(pm).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
                signatures = arrayOf(Signature("0a1b2c3d"))
            })
        }
        assertTrue(official("com.test.platform"))
    }

    /**
     * performScan reports through the state holders passed in: the results, the blacklist hit, the
     * white and black lists read from the stores, the loading flag and the toast text.
     */
    @Test fun performScanSplitsTheAppsAndTheWhitelistComesFirst() = runBlocking {
        SecurityWhitelist.save(context, setOf(CLEANER))
        SecurityBlacklist.save(context, setOf(CLEANER, GAME))
        val wl = mutableStateOf(emptySet<String>())
        val bl = mutableStateOf(emptySet<String>())
        val results = mutableStateOf(emptyList<ScanResult>())
        val blackHit = mutableStateOf<ScanResult?>(null)
        val loading = mutableStateOf(false)
        val toast = mutableStateOf("")
        performScan(loading, context, wl, bl, results, blackHit, false, true, toast)

        val found = results.value.associate { it.packageName to Triple(it.level, it.isOfficial, it.score) }
        assertEquals(mapOf(
            GAME to Triple(RiskLevel.CRITICAL, false, 100),
            FLASHLIGHT to Triple(RiskLevel.HIGH, false, 75),
            "com.example.wallpaper" to Triple(RiskLevel.SUSPICIOUS, false, 35),
            "com.example.notes" to Triple(RiskLevel.SAFE, true, 0),
            "com.example.chat" to Triple(RiskLevel.SAFE, true, 40),
            "com.example.reader" to Triple(RiskLevel.SAFE, false, 0),
        ), found) // no cleaner (whitelisted), no system apps
        // The three risky apps lead the list in falling score, 100, 75, 35; the order of the safe
        // apps after them is not checked.
        assertEquals(listOf(GAME, FLASHLIGHT, "com.example.wallpaper"), results.value.take(3).map { it.packageName })
        assertEquals(GAME, blackHit.value?.packageName)
        assertEquals(setOf(CLEANER) to setOf(CLEANER, GAME), wl.value to bl.value)
        assertFalse(loading.value)
        assertEquals("扫描完成，发现 3 个风险应用", toast.value)
    }
}

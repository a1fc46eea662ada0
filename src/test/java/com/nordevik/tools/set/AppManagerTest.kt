/*
 * Robolectric UI tests for the system info page and the app manager: list order and tags, search,
 * filter, refresh, the detail dialog, and freezing through Shizuku. DeviceStandIn fills the
 * package manager with a fixed set of apps before the app manager opens, and addApp adds more apps
 * backed by an APK file of a chosen size. List rows are found with a matcher for clickable nodes
 * that contain com. and are not text fields, and their texts are read straight from the semantics
 * tree. Effects run on a StandardTestDispatcher, so work posted back from IO waits in the queue,
 * which is why the tests poll with waitUntil.
 */
package com.nordevik.tools.set

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordevik.tools.MainActivity
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceStandIn
import stubs.ShizukuStandIn

/**
 * The qualifiers in Config give a 2000dp tall screen, so the lists under test can be read whole
 * without scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppManagerTest {
    // Queued (not unconfined) effects: a coroutine coming back from IO resumes on the main thread
    // when the test clock steps, as it would on the device's main dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Leaving out text fields stops the search box from counting as a row once a query containing
     * com. is typed into it.
     */
    private val row: SemanticsMatcher = hasText("com.", substring = true) and hasClickAction() and hasSetTextAction().not()

    @After
    fun tearDown() = ShizukuStandIn.uninstall()

    private fun open(tool: String) {
        rule.onNodeWithText("已阅读").performClick()
        rule.onNodeWithText(tool).performClick()
    }

    private fun openAppManager() {
        DeviceStandIn.install()
        open("应用管理")
        // 便签 is one of DeviceStandIn's user apps, so its appearance shows the list has loaded.
        waitFor("便签")
    }

    /**
     * Polls for up to 5 seconds, matching substrings, because lists, details and toasts appear
     * only after background work finishes.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The texts of each app row, in list order. */
    private fun rows() = rule.onAllNodes(row).fetchSemanticsNodes().map { n -> n.config[SemanticsProperties.Text].map { it.text } }
    /**
     * The first Text of each row is the app label; later entries are version and tags.
     */
    private fun labels() = rows().map { it[0] }
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction() and row.not()).performClick()
    /**
     * The filter menu is opened by its ▼ marker, then the choice is clicked as a non-row node.
     */
    private fun filter(choice: String) { rule.onNodeWithText(" ▼", substring = true).performClick(); click(choice) }
    /**
     * Clearing first makes each search replace the previous query instead of appending to it.
     */
    private fun search(q: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(q) }

    private fun addApp(pkg: String, label: String, size: Long, perms: Int = 0) {
        // A file whose length is exactly size bytes, so the size shown in the detail dialog comes
        // from the length of sourceDir.
        val apk = File.createTempFile("apk", ".apk").apply { deleteOnExit() }
        RandomAccessFile(apk, "rw").use { it.setLength(size) }
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            // nonLocalizedLabel is what the list shows as the label.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path }
            // Generates perms permission names, for example 23 gives p.PERM_0 through p.PERM_22.
            requestedPermissions = Array(perms) { "p.PERM_$it" }
        })
    }

    @Test
    fun systemInfoShowsDeviceRows() {
        val am = ctx.getSystemService(ActivityManager::class.java)
        // Memory values land on formatBytes unit boundaries: 1023 stays 1023 B, 1024 becomes 1.00
        // KB, and 1 shl 40 becomes 1.00 TB.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1023; availMem = 1024; threshold = 1L shl 40 })
        // A sticky battery broadcast with level 3 of scale 4, which the page must show as 75%.
        @Suppress("DEPRECATION")
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4))
        open("系统信息")
        for (t in listOf("型号 (MODEL)", "支持的 ABI", "系统版本 (RELEASE)", "数据分区总容量", "电池电量", "75%"))
            rule.onNodeWithText(t).assertExists()
        // formatBytes at its unit boundaries: memory total / available / threshold.
        for (t in listOf("1023 B", "1.00 KB", "1.00 TB")) rule.onNodeWithText(t).assertExists()
        // single() also fails if the count line appears twice or not at all.
        val count = rule.onAllNodesWithText("共 ", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text][0].text
        assertTrue(count, Regex("共 \\d+ 项信息").matches(count))
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("环域工具箱").assertExists()
    }

    @Test
    fun appListSortedTaggedSearchedFilteredAndRefreshed() {
        openAppManager()
        // User apps come first and system apps follow, each group sorted by label.
        val user = listOf("便签", "聊天", "手电筒", "壁纸", "清理大师", "小游戏", "阅读").sorted()
        assertEquals(user + listOf("设置", "电话", "系统工具").sorted(), labels())
        val byLabel = rows().associateBy { it[0] }
        assertTrue(byLabel.getValue("便签").contains("v2.3.1"))
        // Tags are separate Text values in a row: 系统 marks system apps and 已冻结 marks disabled
        // ones, and the two occur independently.
        assertTrue(byLabel.getValue("设置").contains("系统") && !byLabel.getValue("设置").contains("已冻结"))
        assertTrue(byLabel.getValue("系统工具").containsAll(listOf("系统", "已冻结")))
        assertTrue(byLabel.getValue("阅读").contains("已冻结") && !byLabel.getValue("阅读").contains("系统"))

        // An upper-case query still finds 聊天, so matching ignores case.
        search("CHAT")
        assertEquals(listOf("聊天"), labels())
        search("便")
        assertEquals(listOf("便签"), labels())
        // Search and filter combine: com.example with 系统 leaves only the frozen system tool.
        search("com.example")
        filter("系统")
        assertEquals(listOf("系统工具"), labels())
        filter("用户")
        assertEquals(user, labels())
        // com.android under 用户 matches nothing, so the empty-state text shows.
        search("com.android")
        rule.onNodeWithText("没有匹配的应用").assertExists()
        filter("全部")
        assertEquals(listOf("设置", "电话").sorted(), labels())

        // An app installed after the list loaded shows up only once 刷新 reads the packages again.
        addApp("com.example.atlas", "地图", 10)
        rule.onNodeWithText("刷新").performClick()
        search("atlas")
        waitFor("地图")
        assertEquals(listOf("地图"), labels())
    }

    @Test
    fun appDetailShowsPackageFacts() {
        addApp("com.example.b", "B应用", 1023)
        // 23 permissions are more than the 20 listed, so p.PERM_19 is the last shown and 还有 3 项
        // covers the rest.
        addApp("com.example.kb", "KB应用", 1024, perms = 23)
        addApp("com.example.mb", "MB应用", 1L shl 20)
        addApp("com.example.gb", "GB应用", 1L shl 30)
        openAppManager()
        rule.onNode(row and hasText("便签")).performClick()
        waitFor("目标 SDK")
        // The expected details of 便签 as DeviceStandIn installs it, including a single INTERNET
        // permission.
        for (t in listOf("2.3.1", "231", "安装时间", "更新时间", "34", "24", "/data/user/0/com.example.notes",
                "签名", "权限 (1)", "· android.permission.INTERNET")) rule.onNodeWithText(t).assertExists()
        rule.onNodeWithText("关闭").performClick()

        // formatSize at its unit boundaries, and the permission list cut at 20.
        for ((label, size) in listOf("B应用" to "1023 B", "KB应用" to "1.0 KB", "MB应用" to "1.0 MB", "GB应用" to "1.0 GB")) {
            rule.onNode(row and hasText(label)).performClick()
            waitFor("目标 SDK")
            // formatSize uses one decimal, for example 1024 bytes shows as 1.0 KB, while the
            // system page's formatBytes shows 1.00 KB.
            rule.onNodeWithText(size).assertExists()
            if (label == "KB应用") {
                rule.onNodeWithText("权限 (23)").assertExists()
                rule.onNodeWithText("· p.PERM_19").assertExists()
                rule.onAllNodesWithText("· p.PERM_20").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
                rule.onNodeWithText("... 还有 3 项").assertExists()
            } else assertFalse(rule.onAllNodesWithText("签名").fetchSemanticsNodes().isNotEmpty())
            rule.onNodeWithText("关闭").performClick()
        }
    }

    @Test
    fun freezeAndUnfreezeThroughShizuku() {
        // With Shizuku installed, freeze commands go to ShizukuStandIn, which records them in
        // commands.
        ShizukuStandIn.install()
        openAppManager()
        rule.onNode(row and hasText("便签")).performClick()
        click("冻结")
        // The freeze finishes off the main thread, so the test waits for the row to gain 已冻结.
        rule.waitUntil(5000) { rows().firstOrNull { it[0] == "便签" }?.contains("已冻结") == true }
        assertTrue("pm disable-user --user 0 com.example.notes" in ShizukuStandIn.commands)
        // A system app goes the same way through Shizuku.
        rule.onNode(row and hasText("设置")).performClick()
        click("冻结")
        rule.waitUntil(5000) { rows().firstOrNull { it[0] == "设置" }?.contains("已冻结") == true }
        assertTrue("pm disable-user --user 0 com.android.settings" in ShizukuStandIn.commands)

        click("应用冻结")
        rule.onNodeWithText("便签").assertExists()
        // Frozen list order: 便签, 阅读, 系统工具.
        rule.onAllNodes(hasText("解冻") and hasClickAction())[0].performClick()
        // The toast names the app that was unfrozen.
        waitFor("便签 已解冻")
        assertTrue("pm enable com.example.notes" in ShizukuStandIn.commands)
        // The toast comes first, then the frozen list is read again on IO: wait until 阅读 leads it.
        rule.waitUntil(5000) {
            rule.onAllNodesWithText("com.example.notes").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText("com.example.reader").fetchSemanticsNodes().isNotEmpty()
        }

        // A command the shell rejects (the package is gone) reports the failure.
        shadowOf(ctx.packageManager).deletePackage("com.example.reader")
        // Deleting the package first makes the shell reject pm enable, which must show the failure
        // toast.
        rule.onAllNodes(hasText("解冻") and hasClickAction())[0].performClick()
        waitFor("解冻失败，需要 Shizuku 或 Root")
    }

    @Test
    fun freezeButtonsDisabledWithoutPrivilege() {
        // The test relies on the host having no root, so neither privilege is present.
        assertFalse(checkRoot())
        openAppManager()
        rule.onNode(row and hasText("便签")).performClick()
        rule.onNode(hasText("冻结") and hasClickAction()).assertIsNotEnabled()
        rule.onNodeWithText("关闭").performClick()
        click("应用冻结")
        // Unfreeze buttons in the frozen list are disabled too.
        rule.onAllNodes(hasText("解冻") and hasClickAction())[0].assertIsNotEnabled()
    }

    @Test
    fun execShellPrefersShizukuElseFails() = runBlocking {
        DeviceStandIn.install()
        ShizukuStandIn.install()
        // Root and Shizuku are both available, and the command is recorded by ShizukuStandIn, so
        // Shizuku comes before Root.
        assertTrue(execShell("pm enable com.example.reader", hasRoot = true, hasShizuku = true))
        // A command for a missing package fails through Shizuku and returns false.
        assertFalse(execShell("pm enable com.example.missing", hasRoot = false, hasShizuku = true))
        // With neither privilege nothing runs and the call returns false.
        assertFalse(execShell("pm enable com.example.reader", hasRoot = false, hasShizuku = false))
        ShizukuStandIn.uninstall()
        // hasShizuku is true but Shizuku is gone, so the call fails without recording anything.
        assertFalse(execShell("pm enable com.example.reader", hasRoot = false, hasShizuku = true))
        // Only the two calls that actually reached Shizuku appear, in call order.
        assertEquals(listOf("pm enable com.example.reader", "pm enable com.example.missing"), ShizukuStandIn.commands)
    }
}

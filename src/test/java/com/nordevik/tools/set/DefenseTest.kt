package com.nordevik.tools.set

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordevik.tools.MainActivity
import com.nordevik.tools.markAboutTodayNoShow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.CloudStandIn
import stubs.DeviceStandIn
import stubs.ShizukuStandIn

@RunWith(AndroidJUnit4::class)
class DefenseTest {
    /**
     * Empty rule: the content comes from activities launched with ActivityScenario and from
     * overlay windows, and the rule finds whichever composition is on screen.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val wm get() = app.getSystemService(WindowManager::class.java)
    /**
     * Clock for made-up key events. Each volumeDown call moves it forward by its gap, so event
     * times only rise within a test.
     */
    private var time = 1_000_000L

    @Before fun setUp() {
        markAboutTodayNoShow(app)
        DeviceStandIn.install()
        // The trigger's count lives in the process: one press with the switch off clears it.
        VolumeTrigger.onKeyEvent(app, volumeDown(0))
    }

    @After fun tearDown() {
        DefenseOverlay.hide()
        SecurityFloatWindow.hide()
        ShizukuStandIn.uninstall()
        CloudStandIn.stop()
    }

    /**
     * The time is advanced before the event is built, so down time and event time are equal. With
     * the default 200 ms gap, ten calls span 2000 ms. A repeat above 0 marks the event as a repeat
     * of a held key.
     */
    private fun volumeDown(gap: Long = 200, repeat: Int = 0): KeyEvent {
        time += gap
        return KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, repeat)
    }

    /** Windows of the given type now on screen (the shadow window manager lists every window). */
    private fun windows(type: Int) = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter { (it.layoutParams as WindowManager.LayoutParams).type == type }

    /**
     * The caller owns the returned scenario and must close it, as every test here does with use.
     */
    private fun openDefenseTab(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("安全模式").performClick()
        rule.onNodeWithText("防御设置").performClick()
        rule.waitForIdle()
        return scenario
    }

    /** The text drawn right after the last [label] on screen: a card's sub-line or a status badge. */
    private fun after(label: String): String {
        // All text nodes of the unmerged tree, in semantics order. A node's text parts are joined,
        // so each node gives one string.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString("") }
        // For the texts ["系统级弹窗权限", "未授予…"], the label is at index 0 and the sub-line at 1 is
        // returned. A label that is not on screen gives lastIndexOf -1, which returns the first
        // text on screen instead of failing.
        return texts[texts.lastIndexOf(label) + 1]
    }

    /**
     * The index chooses among buttons with the same text, and scrolling first brings an off-screen
     * card into view.
     */
    private fun clickText(text: String, index: Int = 0) =
        rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** The shell work runs on the IO dispatcher, which the rule's idling does not wait for. */
    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Each call takes one intent from the shadow's queue, so reads must follow the order of the
     * clicks.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The cards start ungranted, each button starts its own settings screen, and after the grants
     * a pause and resume redraw all three cards as granted.
     */
    @Test fun cardsShowPermissionStatesAndOpenSystemScreens() {
        openDefenseTab().use {
            assertEquals("未授予，防御弹窗无法覆盖其他应用之上", after("系统级弹窗权限"))
            assertEquals("未开启，只有 App 在前台时才能触发防御", after("全局音量键监听"))
            assertEquals("未加入，系统可能在后台杀掉监控服务", after("电池优化白名单"))

            // "去授权" appears on two cards: index 0 is the overlay card and index 1 the battery
            // card.
            clickText("去授权", 0)
            nextStarted().let {
                assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
                assertEquals("package:${app.packageName}", it.dataString)
            }
            clickText("去开启")
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().action)
            clickText("去授权", 1)
            nextStarted().let {
                assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
                assertEquals("package:${app.packageName}", it.dataString)
            }
            // No vendor auto-start screen on this device: the app's details page.
            clickText("去设置")
            nextStarted().let {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
                assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            }

            // Granted in the system screens; the tab reads them again when the app comes back.
            ShadowSettings.setCanDrawOverlays(true)
            // The app's service comes second in the colon-separated list, so the tab must find its
            // own entry among others.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/other.app.Svc:${app.packageName}/${VolumeAccessibilityService::class.java.name}")
            shadowOf(app.getSystemService(android.os.PowerManager::class.java))
                .setIgnoringBatteryOptimizations(app.packageName, true)
            // Going down to CREATED and back to RESUMED stops and resumes the activity, and the
            // tab reads the permissions again on resume.
            it.moveToState(Lifecycle.State.CREATED)
            it.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
            assertEquals("已授予，可显示覆盖所有应用的最高级弹窗", after("系统级弹窗权限"))
            assertEquals("已开启，在任何界面连按音量- 10 次都能触发防御", after("全局音量键监听"))
            assertEquals("已加入白名单，后台不会被系统杀掉", after("电池优化白名单"))
        }
    }

    @Test fun autoStartOpensTheFirstVendorScreenTheDeviceHas() {
        // Registering one vendor activity lets the package manager resolve it, so the helper opens
        // that screen instead of the details page.
        val vendor = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(vendor)
        PowerHelper.openAutoStartSettings(app)
        assertEquals(vendor, nextStarted().component)
    }

    @Test fun tenVolumeDownPressesInTheAppOpenTheDefenceOverlay() {
        openDefenseTab().use { scenario ->
            val volumeSwitch = rule.onAllNodes(isToggleable())[1]
            volumeSwitch.performScrollTo().performClick()
            assertTrue(VolumeTrigger.isEnabled(app))
            rule.onNodeWithText("音量键防御已开启").assertExists()

            scenario.onActivity { activity ->
                repeat(9) { activity.dispatchKeyEvent(volumeDown()) }
                // After nine presses there is still no ComposeView application window, which shows
                // the trigger waits for the tenth.
                assertTrue(windows(WindowManager.LayoutParams.TYPE_APPLICATION).none { it is androidx.compose.ui.platform.ComposeView })
                activity.dispatchKeyEvent(volumeDown())
            }
            // Without the overlay permission it opens inside the app.
            rule.onNodeWithText("紧急防御").assertExists()
        }
    }

    @Test fun volumeTriggerCountsTenPressesInARow() {
        // The service is created through its lifecycle, and reflection reaches its own onKeyEvent
        // override.
        val service = Robolectric.setupService(VolumeAccessibilityService::class.java)
        val onKeyEvent = VolumeAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        // Returns the Boolean the service gives for the event.
        fun press(gap: Long = 200) = onKeyEvent.invoke(service, volumeDown(gap)) as Boolean
        // Switch off: nothing counts.
        repeat(12) { assertFalse(press()) }
        assertTrue(windows(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).isEmpty())

        VolumeTrigger.setEnabled(app, true)
        ShadowSettings.setCanDrawOverlays(true)
        // Count trace: these nine presses reach 9. The long gap restarts the count at 1, and eight
        // more bring it back to 9. The three events below add nothing, so the next press is the
        // tenth.
        repeat(9) { press() }
        // A long pause starts the count again: 9 more presses are not enough.
        press(VolumeTrigger.MAX_PRESS_GAP_MS + 1)
        repeat(8) { press() }
        // Key-ups, a held key's repeats and the same press fed twice do not count.
        assertFalse(VolumeTrigger.onKeyEvent(app, KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0)))
        // Same timestamp as the previous down event, because time is not advanced, so it reads as
        // the same press fed twice.
        assertFalse(VolumeTrigger.onKeyEvent(app, KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0)))
        assertFalse(VolumeTrigger.onKeyEvent(app, volumeDown(repeat = 1)))
        assertTrue(windows(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).isEmpty())
        // The tenth press in a row opens the overlay above other apps; the key is never consumed.
        assertTrue(VolumeTrigger.onKeyEvent(app, volumeDown()))
        // Exactly one overlay window, so the tenth press opened a single overlay.
        assertEquals(1, windows(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).size)
    }

    @Test fun defenceOverlayFreezesOnTapAndUninstallsOnLongPress() {
        ShadowSettings.setCanDrawOverlays(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            DefenseOverlay.show(app)
            // The app list loads off the main thread, so the test waits for a row instead of
            // relying on idling.
            waitForText("便签")
            rule.onNodeWithText("紧急防御").assertExists()
            rule.onNodeWithText("设置").assertDoesNotExist() // system apps are not listed
            // Without Root or Shizuku the freeze fails, with a message.
            rule.onNodeWithText("便签").performClick()
            waitForText("冻结失败，请检查 Root / Shizuku 权限")
            assertTrue(app.packageManager.getApplicationInfo("com.example.notes", 0).enabled)
            rule.onNodeWithText("关闭").performClick()
            rule.onNodeWithText("紧急防御").assertDoesNotExist()
            assertTrue(windows(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).isEmpty())

            ShizukuStandIn.install()
            DefenseOverlay.show(app)
            waitForText("便签")
            rule.onNodeWithText("便签").performClick()
            waitForText("已冻结")
            assertTrue("pm disable-user --user 0 com.example.notes" in ShizukuStandIn.commands)
            assertFalse(app.packageManager.getApplicationInfo("com.example.notes", 0).enabled)

            rule.onNodeWithText("手电筒").performTouchInput { longClick() }
            waitForText("已卸载")
            assertTrue("pm uninstall --user 0 com.example.flashlight" in ShizukuStandIn.commands)
            waitForText("手电筒", present = false) // the list is read again
        }
    }

    /**
     * Threats are the cloud-listed installed apps plus running blacklisted ones. The switch needs
     * the overlay permission. The window can be dragged, and its position is kept after the switch
     * is turned off and on.
     */
    @Test fun floatingMonitorNeedsThePermissionScansEvery3sAndKeepsItsPosition() {
        CloudStandIn.start()
        // The cloud list is fetched before the tab opens, so the first scan already knows the
        // listed app.
        runBlocking { VirusCloud.refresh(app) }
        val overlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        openDefenseTab().use {
            // The third switch, which belongs to the floating monitor.
            val floatSwitch = rule.onAllNodes(isToggleable())[2]
            floatSwitch.performScrollTo().performClick()
            rule.onNodeWithText("请先授予悬浮窗权限").assertExists()
            assertTrue(windows(overlay).isEmpty())

            ShadowSettings.setCanDrawOverlays(true)
            floatSwitch.performClick()
            assertTrue(SecurityFloatWindow.isEnabled(app))
            // The installed cloud-listed app is a threat: the panel opens with it.
            waitForText("发现 1 个威胁")
            rule.onNodeWithText("清理大师").assertExists()

            // A blacklisted app starts running (a host process named like it).
            SecurityBlacklist.save(app, setOf("com.example.game"))
            // A real host process whose name is set with exec -a, so a scan by process name sees
            // the blacklisted package running. It is destroyed in finally so it never outlives the
            // test.
            val game = ProcessBuilder("bash", "-c", "exec -a com.example.game sleep 30").start()
            try {
                // Moves the compose clock forward by one 3 s scan period, so the next scan runs
                // and counts the second threat.
                rule.mainClock.advanceTimeBy(3000)
                waitForText("发现 2 个威胁")
                rule.onNodeWithText("小游戏").assertExists()
            } finally { game.destroy() }

            rule.onNodeWithText("进入安全模式").performClick()
            nextStarted().let {
                assertEquals(MainActivity::class.java.name, it.component?.className)
                assertTrue(it.getBooleanExtra("open_security", false))
            }

            // single() also checks that exactly one monitor window is open.
            val params = windows(overlay).single().layoutParams as WindowManager.LayoutParams
            val (x, y) = params.x to params.y
            rule.onNodeWithText("发现 2 个威胁").performTouchInput { swipe(center, center + Offset(150f, 100f)) }
            // The swipe moves by (+150, +100), and the same params object read before the swipe
            // now shows larger x and y, so dragging writes into the window's own layout params.
            assertTrue(params.x > x && params.y > y)

            floatSwitch.performClick()
            assertTrue(windows(overlay).isEmpty())
            assertFalse(SecurityFloatWindow.isEnabled(app))
            floatSwitch.performClick()
            // After the switch goes off and on, the new window opens at the dragged x and y, not
            // at a default place.
            val again = windows(overlay).single().layoutParams as WindowManager.LayoutParams
            assertEquals(params.x to params.y, again.x to again.y)
        }
    }

    @Test fun currentStateListsEveryStateAsNormalOrOff() {
        val labels = listOf("Root / Shizuku 权限", "悬浮窗权限", "无障碍服务", "电池白名单", "音量键防御", "悬浮窗监控", "后台监控", "云端病毒库")
        // Each status badge is the text drawn right after its label, in the same order as labels.
        fun states() = labels.map { after(it) }

        ShizukuStandIn.install()
        ShadowSettings.setCanDrawOverlays(true)
        VolumeTrigger.setEnabled(app, true)
        SecurityFloatWindow.setEnabled(app, true)
        openDefenseTab().use {
            // Root, overlay, volume and floating are on here; accessibility, battery, background
            // monitor and cloud are not.
            assertEquals(listOf("正常", "正常", "未开启", "未开启", "正常", "正常", "未开启", "未开启"), states())
        }

        // The opposite of each.
        ShizukuStandIn.uninstall()
        ShadowSettings.setCanDrawOverlays(false)
        VolumeTrigger.setEnabled(app, false)
        SecurityFloatWindow.setEnabled(app, false)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${VolumeAccessibilityService::class.java.name}")
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        SecurityService.setEnabled(app, true)
        CloudStandIn.start()
        runBlocking { VirusCloud.refresh(app) }
        openDefenseTab().use {
            assertEquals(listOf("未开启", "未开启", "正常", "正常", "未开启", "未开启", "正常", "正常"), states())
        }
    }
}

/*
 * UI tests for the home screen, the 我的 tab and the about dialog, run against a real MainActivity
 * through a Compose rule. Most tests first close the dialog that opens on launch, then work the
 * screen through small helpers for tabs, system back and recreating the activity. Persistence is
 * checked by relaunching and reading what the stored preferences bring back, both for the theme
 * and for the 今日不再弹 choice. ShizukuStandIn is removed after each test, so installing it in one
 * test cannot affect the next.
 */
package com.nordevik.tools

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordevik.tools.set.checkRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.ShizukuStandIn

@RunWith(AndroidJUnit4::class)
class HomeMineTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = ShizukuStandIn.uninstall()

    private fun dismissDaily() = rule.onNodeWithText("已阅读").performClick()
    /**
     * Matches by text or by content description, because one theme's bar labels only the selected
     * tab and describes the others.
     */
    private fun tab(title: String) = rule.onNode((hasText(title) or hasContentDescription(title)) and hasClickAction()).performClick()
    /**
     * Runs the dispatcher on the UI thread, so the app's registered back callbacks handle it as
     * they would a system back.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Recreation keeps the process and its preferences, so what the relaunched screen shows
     * depends only on stored state.
     */
    private fun relaunch() { rule.activityRule.scenario.recreate(); rule.waitForIdle() }
    private fun gone(text: String) = rule.onAllNodesWithText(text).assertCountEquals(0)

    @Test
    fun dailyDialogOnLaunch() {
        // The dialog opened at launch offers 今日不再弹; the one opened from 我的 does not, as
        // aboutFromMineIsNotDaily checks.
        rule.onNodeWithText("今日不再弹").assertExists()
        dismissDaily()
        gone("已阅读")
        relaunch()
        // Choosing 今日不再弹 closes the dialog and stores today, so the following relaunch has no
        // dialog.
        rule.onNodeWithText("今日不再弹").performClick()
        gone("已阅读")
        relaunch()
        gone("已阅读")
        // With no dialog, the home screen title is visible straight away.
        rule.onNodeWithText("环域工具箱").assertExists()
    }

    @Test
    fun homeListsToolsAndOpensThem() {
        dismissDaily()
        for (t in listOf("系统信息", "应用管理", "安全模式")) rule.onNode(hasText(t) and hasClickAction()).assertExists()
        rule.onNodeWithText("设备、处理器、内存、存储与电池信息").assertExists()
        rule.onNodeWithText("系统信息").performClick()
        // The system info page shows a count line that starts with 共, matched here as a substring.
        rule.onNodeWithText("共", substring = true).assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("环域工具箱").assertExists()
        rule.onNodeWithText("应用管理").performClick()
        rule.onNodeWithText("应用冻结").assertExists()
        back()
        rule.onNodeWithText("环域工具箱").assertExists()
        gone("应用冻结")
        rule.onNodeWithText("安全模式").performClick()
        // Without Root or Shizuku the security page shows only the privilege notice.
        rule.onNodeWithText("必须授予 Root 或 Shizuku 权限").assertExists()
        back()
        rule.onNodeWithText("环域工具箱").assertExists()
    }

    @Test
    fun themePickerRestylesAndPersists() {
        dismissDaily()
        tab("我的")
        rule.onNodeWithText("Google Material 3").assertExists()
        rule.onNodeWithText("主题风格").performClick()
        rule.onNodeWithText("Miuix (HyperOS)").performClick()
        // Miuix bar labels only the selected tab; Google's labels both.
        gone("首页")
        rule.onNodeWithContentDescription("首页").assertExists()
        relaunch()
        dismissDaily()
        tab("我的")
        rule.onNodeWithText("Miuix (HyperOS)").assertExists()
        // The stored choice must also set ThemeManager.current after recreation, not only the
        // visible label.
        assertEquals(AppTheme.MIUIX, ThemeManager.current)
        rule.onNodeWithText("主题风格").performClick()
        rule.onNodeWithText("Google Material 3").performClick()
        rule.onNodeWithText("首页").assertExists()
        assertEquals(AppTheme.GOOGLE, ThemeManager.current)
    }

    @Test
    fun minePrivilegeStateAndShizukuRequest() {
        dismissDaily()
        // Whether Root is available depends on the host, so the expected number of 可用 labels is
        // computed rather than fixed.
        val rootOk = if (checkRoot()) 1 else 0
        tab("我的")
        rule.onAllNodesWithText("可用").assertCountEquals(rootOk)
        gone("去授权")
        tab("首页")
        // Installed with granted = false, so 我的 shows 未授权 and a 去授权 button; tapping it must make
        // Shizuku a second 可用.
        ShizukuStandIn.install(granted = false)
        tab("我的")
        rule.onNodeWithText("未授权").assertExists()
        rule.onNodeWithText("去授权").performClick()
        rule.onAllNodesWithText("可用").assertCountEquals(rootOk + 1)
        gone("去授权")
    }

    @Test
    fun aboutFromMineIsNotDaily() {
        dismissDaily()
        tab("我的")
        // Scrolled to first, because 关于 can lie below the visible part of the tab.
        rule.onNodeWithText("关于").performScrollTo().performClick()
        rule.onNodeWithText("已阅读").assertExists()
        gone("今日不再弹")
        rule.onNodeWithText("已阅读").performClick()
        gone("已阅读")
    }

    @Test
    fun systemBackOnTabs() {
        dismissDaily()
        tab("我的")
        back()
        rule.onNodeWithText("环域工具箱").assertExists()
        // A second back on the home tab keeps the activity open instead of finishing it.
        back()
        rule.onNodeWithText("环域工具箱").assertExists()
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun storedThemeAndDailyKeyRules() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val theme = ctx.getSharedPreferences("app_theme_pref", Context.MODE_PRIVATE)
        theme.edit().putString("current_theme", "MIUIX").commit()
        ThemeManager.init(ctx)
        assertEquals(AppTheme.MIUIX, ThemeManager.current)
        // An unknown stored theme name falls back to GOOGLE.
        theme.edit().putString("current_theme", "NEON").commit()
        ThemeManager.init(ctx)
        assertEquals(AppTheme.GOOGLE, ThemeManager.current)

        val about = ctx.getSharedPreferences("app_about_pref", Context.MODE_PRIVATE)
        // A stored date in the past means the dialog shows on launch; marking today hides it.
        about.edit().putString("today_no_show", "2000-01-01").commit()
        assertTrue(shouldShowAboutOnLaunch(ctx))
        markAboutTodayNoShow(ctx)
        assertFalse(shouldShowAboutOnLaunch(ctx))
    }
}

/*
 * UI tests for the process list under "安全模式": list rows, blacklist marks, refresh, and the stop
 * and kill buttons. DeviceStandIn supplies the packages and running processes, and ShizukuStandIn
 * acts as the shell and logs every command. onProcessTab launches the activity, opens the tab,
 * waits until the row for PID 2101 has loaded, runs the test body and closes the activity. Loading
 * and commands run off the main thread, so every check on their results waits for text to appear
 * or disappear. click finds a row by its PID text and presses the button at the same index.
 */
package com.nordevik.tools.set

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordevik.tools.MainActivity
import com.nordevik.tools.markAboutTodayNoShow
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceStandIn
import stubs.ShizukuStandIn

/** 安全模式 → 进程管理 on the stand-in device, with the Shizuku stand-in as the shell. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp") // tall enough for every process row to be composed
class ProcessManagerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val am get() = ctx.getSystemService(ActivityManager::class.java)

    @Before fun setUp() {
        DeviceStandIn.install()
        ShizukuStandIn.install()
        markAboutTodayNoShow(ctx)
    }

    @After fun tearDown() = ShizukuStandIn.uninstall()

    /**
     * The list is read off the main thread, so the body starts only once a known row is shown.
     */
    private fun onProcessTab(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.onNodeWithText("安全模式").performClick()
        compose.onNodeWithText("进程管理").performClick()
        waitFor("PID 2101")
        block()
    }

    private fun waitFor(text: String, shown: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    /** Clicks the row's button: rows and their buttons come in the same order. */
    private fun click(button: String, pid: Int) {
        // Position of the row among all "PID " texts. An absent PID gives -1, and indexing with it
        // fails the test.
        val row = compose.onAllNodesWithText("PID ", substring = true).fetchSemanticsNodes()
            .indexOfFirst { it.config[SemanticsProperties.Text].joinToString() == "PID $pid" }
        compose.onAllNodesWithText(button)[row].performClick()
    }

    @Test fun listsAppProcessesMarksBlacklistedAndRefreshes() {
        SecurityBlacklist.save(ctx, setOf("com.example.game"))
        onProcessTab {
            compose.onNodeWithText("聊天").assertExists()
            compose.onNodeWithText("com.example.chat").assertExists()
            // com.example.game and com.example.game:remote
            compose.onAllNodesWithText("高危").assertCountEquals(2)
            // The shadow now reports PID 2200, but the tab keeps its old list until the refresh
            // button reads it again.
            shadowOf(am).setProcesses(am.runningAppProcesses +
                RunningAppProcessInfo("com.example.notes", 2200, arrayOf("com.example.notes")))
            compose.onNodeWithText("PID 2200").assertDoesNotExist()
            compose.onNodeWithContentDescription("刷新").performClick()
            waitFor("PID 2200")
            compose.onNodeWithText("便签").assertExists()
        }
    }

    @Test fun stopForceStopsThePackageAndReloads() = onProcessTab {
        click("停止", 2101)
        waitFor("已停止：聊天")
        assertTrue("am force-stop com.example.chat" in ShizukuStandIn.commands)
        // The toast appears before the reload, so the row vanishing is checked with a second wait.
        waitFor("PID 2101", shown = false) // the toast comes first, then the list is read again on IO
    }

    @Test fun killKillsThePidAndReloads() = onProcessTab {
        click("强杀", 2105)
        waitFor("已强杀 PID 2105")
        assertTrue("kill -9 2105" in ShizukuStandIn.commands)
        waitFor("PID 2105", shown = false)
        compose.onNodeWithText("PID 2104").assertExists()
    }

    @Test fun failingCommandsToastAndKeepTheRowWhichIsBusyMeanwhile() = onProcessTab {
        // Gone underneath the list: the shell's force-stop answers "Unknown package".
        shadowOf(ctx.packageManager).deletePackage("com.example.flashlight")
        val stopButtons = compose.onAllNodesWithText("停止").fetchSemanticsNodes().size
        // Holding the stand-in's command log holds its shell, so the command stays running.
        synchronized(ShizukuStandIn.commands) {
            click("停止", 2102)
            compose.onAllNodesWithText("停止").assertCountEquals(stopButtons - 1)
        }
        waitFor("停止失败，请检查权限")
        compose.onNodeWithText("PID 2102").assertExists()
        // After the failure the button is back and the row is kept, because a failed stop does not
        // reload the list.
        compose.onAllNodesWithText("停止").assertCountEquals(stopButtons)

        // With 2101 no longer among the running processes, kill -9 fails and the row, not
        // reloaded, stays on screen.
        shadowOf(am).setProcesses(am.runningAppProcesses.filter { it.pid != 2101 })
        click("强杀", 2101)
        waitFor("强杀失败")
        compose.onNodeWithText("PID 2101").assertExists()
    }
}

/*
 * Hosts the app's single Compose screen and switches between the tab pages and full-screen tool
 * pages. MainActivity loads the saved theme and asks for notification permission. It also turns an
 * "open_security" intent extra into the shared pendingOpenSecurity flag, whether the intent
 * arrives at launch or through onNewIntent. MainApp holds the selected tab, the open tool name and
 * the dialog visibility as remembered state, and a LaunchedEffect consumes the flag by opening the
 * security tool. A null openedTool shows the Scaffold with the bottom bar and tab pages; otherwise
 * the matching tool page replaces it, and back presses close the tool first, then return to the
 * first tab.
 */
package com.nordevik.tools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import com.nordevik.tools.set.AppManagerPage
import com.nordevik.tools.set.SecurityScannerPage
import com.nordevik.tools.set.SystemInfoScreen
import com.nordevik.tools.set.VolumeTrigger

class MainActivity : ComponentActivity() {
    /**
     * The flag lives in the companion as Compose state, so writes from onCreate or onNewIntent,
     * which run outside composition, restart MainApp's LaunchedEffect that is keyed on it.
     */
    companion object {
        /** 从通知跳转进来的全局标记 */
        var pendingOpenSecurity by mutableStateOf(false)
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires; the outcome is ignored.
     */
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 结果不影响功能 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first frame already uses the stored theme instead of the
        // GOOGLE default.
        ThemeManager.init(this)
        requestNotificationIfNeeded()
        // 普通启动时检查是否从安全中心通知点击而来
        if (intent?.getBooleanExtra("open_security", false) == true) {
            // Set before setContent, so the first run of MainApp's LaunchedEffect already sees
            // true and opens the security page.
            pendingOpenSecurity = true
        }
        setContent {
            MainApp()
        }
    }

    /**
     * An already running instance receives the new Intent here; raising the flag changes the
     * effect key and recomposes MainApp.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 收到新 Intent 时也能捕获安全中心通知点击
        if (intent.getBooleanExtra("open_security", false)) {
            pendingOpenSecurity = true
        }
    }

    /**
     * The app's own volume-down presses count toward the volume-key defence (without the
     * accessibility service this is the only source); the key keeps its normal behaviour.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event is passed unfiltered, both down and up actions of all keys, and the
        // call's result does not affect the return value.
        VolumeTrigger.onKeyEvent(this, event)
        return super.dispatchKeyEvent(event)
    }

    /** Android 13+ 未授权时申请通知权限 */
    private fun requestNotificationIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

@Composable
fun MainApp() {
    val context = LocalContext.current
    // Index 0 is 首页 and 1 is 我的, matching the order of the tabs list and the when branches below.
    var selectedTab by remember { mutableIntStateOf(0) }
    var showThemeDialog by remember { mutableStateOf(false) }
    // Because of remember, shouldShowAboutOnLaunch is evaluated only on the first composition;
    // later recompositions keep the dismissed state.
    var showAboutDialog by remember { mutableStateOf(shouldShowAboutOnLaunch(context)) }
    // This holds a tool name or null. A name must equal one of the when branches below; any other
    // string falls into the else branch and shows the tab screen.
    var openedTool by remember { mutableStateOf<String?>(null) }
    // Runs when MainApp enters composition and again whenever onNewIntent raises the flag. The flag
    // is cleared before the page opens, so each request is used only once.
    LaunchedEffect(MainActivity.pendingOpenSecurity) {
        if (MainActivity.pendingOpenSecurity) {
            MainActivity.pendingOpenSecurity = false
            openedTool = "安全模式"
        }
    }

    // The handler is always enabled, so on the first tab with no tool open the when matches
    // nothing and the back press is consumed without leaving the activity.
    BackHandler(enabled = true) {
        when {
            openedTool != null -> openedTool = null
            selectedTab != 0 -> selectedTab = 0
        }
    }

    val tabs = listOf(
        TabItem("首页", Icons.Filled.Home),
        TabItem("我的", Icons.Filled.Person)
    )

    if (showAboutDialog) {
        AboutDialog(isDaily = true, onDismiss = { showAboutDialog = false })
    }

    // Opening a tool slides it in from a full width to the right while the tab screen moves left
    // by a third; closing reverses this. On a 1080 px wide screen the page that shifts by a third
    // moves 360 px.
    AnimatedContent(
        targetState = openedTool,
        transitionSpec = {
            if (targetState != null) {
                (slideInHorizontally(tween(280)) { it } + fadeIn(tween(280))) togetherWith
                    (slideOutHorizontally(tween(280)) { -it / 3 } + fadeOut(tween(280)))
            } else {
                (slideInHorizontally(tween(280)) { -it / 3 } + fadeIn(tween(280))) togetherWith
                    (slideOutHorizontally(tween(280)) { it } + fadeOut(tween(280)))
            }
        },
        label = "toolPageAnim"
    ) { tool ->
        when (tool) {
            "系统信息" -> SystemInfoScreen(onBack = { openedTool = null })
            "应用管理" -> AppManagerPage(onBack = { openedTool = null })
            "安全模式" -> SecurityScannerPage(onBack = { openedTool = null })
            else -> {
                // With a transparent container the Scaffold paints no background of its own.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        AppBottomBar(tabs = tabs, selectedIndex = selectedTab, onSelect = { selectedTab = it })
                    },
                    containerColor = Color.Transparent
                ) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding)) {
                        // The entering tab rises from an eighth of its height below while the
                        // leaving one moves an eighth up; for 800 px tall content each moves 100
                        // px.
                        AnimatedContent(
                            targetState = selectedTab,
                            transitionSpec = {
                                (fadeIn(tween(220)) + slideInVertically(tween(220)) { it / 8 }) togetherWith
                                    (fadeOut(tween(220)) + slideOutVertically(tween(220)) { -it / 8 })
                            },
                            label = "tabAnim"
                        ) { tab ->
                            when (tab) {
                                // HomePage reports the tool name to open, and that string drives
                                // the outer AnimatedContent.
                                0 -> HomePage { openedTool = it }
                                1 -> MinePage(onOpenTheme = { showThemeDialog = true })
                            }
                        }
                    }
                }
            }
        }
    }

    // The theme picker fades in and out over 180 ms; only its onDismiss resets showThemeDialog.
    AnimatedVisibility(
        visible = showThemeDialog,
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(180)),
        label = "themeDialogAnim"
    ) {
        if (showThemeDialog) {
            ThemePickerDialog(onDismiss = { showThemeDialog = false })
        }
    }
}

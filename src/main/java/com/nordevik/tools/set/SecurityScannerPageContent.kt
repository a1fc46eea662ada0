/*
 * Draws the security scanner screen: a top bar with a back button, a title, a background-monitor
 * switch and a scan button, then a row with privilege badges and list counts, a tab row, and a
 * body for the selected tab. Every piece of state is a holder passed in by the caller. This code
 * only reads and writes those holders, so each change recomposes whatever observes them. A scan is
 * launched in the supplied coroutine scope through performScan, which receives the loading,
 * whitelist, blacklist, results, blackHit and toast holders. The show-manager flags and
 * selectedResult are only ever set here and never read.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.ThemePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries the capability flags and caller-owned state holders that one Content() call renders.
 * hasPrivilege arrives as its own flag rather than being computed from hasRoot and hasShizuku.
 * Because every holder is read through .value inside composition, a write from anywhere triggers
 * recomposition of the parts that read it.
 */
@Suppress("ComposableParamOrder")
internal class SecurityScannerPageContent(
    private val palette: ThemePalette,
    private val hasPrivilege: Boolean,
    private val hasRoot: Boolean,
    private val hasShizuku: Boolean,
    private val context: Context,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val monitorEnabled: MutableState<Boolean>,
    private val toast: MutableState<String>,
    private val selectedTab: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val whitelist: MutableState<Set<String>>,
    private val blacklist: MutableState<Set<String>>,
    private val results: MutableState<List<ScanResult>>,
    private val blackHit: MutableState<ScanResult?>,
    private val showWhitelistMgr: MutableState<Boolean>,
    private val showBlacklistMgr: MutableState<Boolean>,
    private val selectedResult: MutableState<ScanResult?>,
) {
    /**
     * Declared as an extension on BoxScope, so it can only be called from inside a Box's content
     * lambda. The outer Column fills that Box and stacks the header rows, tabs and body from the
     * top.
     */
    @Composable
    fun BoxScope.Content() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    BackIconContent(palette)()
                }
                Text(
                    text = "安全模式",
                    modifier = Modifier.padding(start = 4.dp).weight(1f),
                    color = palette.primaryText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )

                // ── 后台监控开关 ──────────────────────────────────────────────
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label and its green colour both follow monitorEnabled, so they change
                    // together with the switch on the same recomposition.
                    Text(
                        text = if (monitorEnabled.value) "监控中" else "已关闭",
                        color = if (monitorEnabled.value) Color(0xFF4CAF50) else palette.secondaryText,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(end = 6.dp),
                    )
                    // checked mirrors monitorEnabled, and the handler is remembered keyed on
                    // hasPrivilege and context so it is rebuilt when either changes. The state
                    // holders are captured by reference, so reading them at call time stays
                    // current without making them keys. Without privilege only a toast is posted
                    // and the flag is untouched, so the switch stays where it was.
                    Switch(
                        checked = monitorEnabled.value,
                        onCheckedChange =
                            remember(hasPrivilege, context) {
                                { newValue: Boolean ->
                                    if (!hasPrivilege) {
                                        toast.value = "请先授予 Root 或 Shizuku 权限"
                                    } else {
                                        // The flag is written before the service is started or
                                        // stopped, in both branches, so the switch and label
                                        // reflect the user's choice on the next frame.
                                        monitorEnabled.value = newValue
                                        if (newValue) {
                                            SecurityService.start(context)
                                            toast.value = "后台监控已启动"
                                        } else {
                                            SecurityService.stop(context)
                                            toast.value = "后台监控已停止"
                                        }
                                    }
                                }
                            },
                        colors =
                            SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = Color(0xFF4CAF50),
                            ),
                    )
                }

                // The click handler is remembered on hasPrivilege, scope and context. selectedTab
                // is read at click time through intValue, so it needs no key. A click without
                // privilege, or on tab 1 or 2, does nothing at all and posts no toast, unlike the
                // monitor switch.
                IconButton(
                    onClick =
                        remember(hasPrivilege, scope, context) {
                            {
                                if (hasPrivilege && selectedTab.intValue == 0) {
                                    // The scan runs in the caller-supplied scope, so its lifetime
                                    // follows that scope rather than this composition. Nothing
                                    // here checks loading before launching, so repeated clicks
                                    // start further scans.
                                    scope.launch {
                                        performScan(
                                            loading = loading,
                                            context = context,
                                            whitelist = whitelist,
                                            blacklist = blacklist,
                                            results = results,
                                            blackHit = blackHit,
                                            hasRoot = hasRoot,
                                            hasShizuku = hasShizuku,
                                            toast = toast,
                                        )
                                    }
                                }
                            }
                        },
                ) {
                    // The icon receives the tab holder itself rather than its current value.
                    ScanIcon(palette = palette, selectedTab = selectedTab)
                }
            }

            // ── 权限状态 + 名单管理行 ─────────────────────────────────────
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each badge reflects its own flag, so having Root without Shizuku shows one
                // active and one inactive badge.
                PrivBadge(label = "Root", active = hasRoot)
                PrivBadge(label = "Shizuku", active = hasShizuku)
                Spacer(Modifier.weight(1f))
                // The count is the current size of the set, for example 3 entries shows 3. The
                // click handler is remembered with no keys because it only captures the stable
                // holder and sets the whitelist flag to true.
                Text(
                    text = "白名单 ${whitelist.value.size}",
                    color = Color(0xFF4CAF50),
                    fontSize = 12.sp,
                    modifier =
                        Modifier
                            .clickable(
                                onClick = remember { { showWhitelistMgr.value = true } },
                            ).padding(horizontal = 4.dp, vertical = 6.dp),
                )
                // Mirrors the whitelist entry, using the blacklist size and flag.
                Text(
                    text = "高危 ${blacklist.value.size}",
                    color = Color(0xFFFF5252),
                    fontSize = 12.sp,
                    modifier =
                        Modifier
                            .clickable(
                                onClick = remember { { showBlacklistMgr.value = true } },
                            ).padding(horizontal = 4.dp, vertical = 6.dp),
                )
            }

            // ── 标签行：0=扫描结果 1=进程管理 2=防御设置 ──────────────────
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = palette.cardColor,
                contentColor = palette.accentColor,
                tabs = { ScanTabs(selectedTabState = selectedTab, palette = palette) },
            )

            // Only indices 0, 1 and 2 have a body. Any other value leaves just the header rows and
            // the tab row on screen.
            when (selectedTab.intValue) {

                // ── Tab 0: 扫描结果 ───────────────────────────────────────────
                0 -> {
                    // The privilege check comes before the loading check. Without privilege the
                    // warning is shown even if loading is true, and neither the spinner nor the
                    // stored results appear.
                    if (!hasPrivilege) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    imageVector = Icons.Filled.Warning,
                                    contentDescription = null,
                                    modifier = Modifier.size(56.dp),
                                    tint = Color(0xFFFF5252),
                                )
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    "必须授予 Root 或 Shizuku 权限",
                                    color = palette.primaryText,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.height(6.dp))
                                Text("在「我的」页面检查并授权后返回重试", color = palette.secondaryText, fontSize = 13.sp)
                            }
                        }
                    } else if (loading.value) {
                        // The spinner replaces the list for as long as loading is true, so results
                        // from earlier scans are hidden during a scan.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(color = palette.accentColor)
                                Spacer(Modifier.height(12.dp))
                                Text("正在扫描...", color = palette.secondaryText)
                            }
                        }
                    } else {
                        // The list gets a snapshot of the results value. Tapping a row only stores
                        // that result in selectedResult, and the handler is remembered once
                        // because it captures nothing but the holder.
                        ScanResultList(
                            results = results.value,
                            onClickItem =
                                remember {
                                    { result: ScanResult ->
                                        selectedResult.value = result
                                    }
                                },
                        )
                    }
                }

                // ── Tab 1: 进程管理 ───────────────────────────────────────────
                1 -> {
                    // The tab receives the blacklist value rather than its holder, so it cannot
                    // change the set. Its messages reach the shared toast holder through a
                    // remembered adapter lambda.
                    ProcessManagerTab(
                        hasRoot = hasRoot,
                        hasShizuku = hasShizuku,
                        blacklist = blacklist.value,
                        toast = remember { { msg: String -> toast.value = msg } },
                    )
                }

                // ── Tab 2: 防御设置 ───────────────────────────────────────────
                2 -> {
                    // Like the process tab, this one gets a read-only blacklist snapshot and the
                    // same toast adapter. It also receives context and the combined privilege flag
                    // instead of the separate Root and Shizuku flags.
                    DefenseSettingsTab(
                        context = context,
                        blacklist = blacklist.value,
                        hasPrivilege = hasPrivilege,
                        toast = remember { { msg: String -> toast.value = msg } },
                    )
                }
            }
        }
    }
}

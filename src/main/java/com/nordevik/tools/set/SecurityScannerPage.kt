/*
 * Hosts the security scanner page and its dialogs. SecurityScannerPage checks root and Shizuku
 * once, creates every state holder the page uses and starts the first scan. It passes all the
 * holders to SecurityScannerPageContent, whose Content draws the main body inside AppBackground.
 * Over that it layers a toast, a detail dialog for the selected result, a dialog for a blacklist
 * hit with freeze and uninstall actions, and managers for the white and black lists. List changes
 * from the detail dialog and the list managers go through saveList, which writes storage and then
 * the state. loadUserAppBriefs supplies the apps a list manager offers.
 */
package com.nordevik.tools.set

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.AppBackground
import com.nordevik.tools.ThemePalette
import com.nordevik.tools.currentPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SecurityScannerPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val palette = currentPalette()
    val scope = rememberCoroutineScope()

    // Checked once per entry to this page, like the app manager.
    val hasRoot = remember { checkRoot() }
    val hasShizuku = remember { shizukuOk() }
    // Either tool is enough; this single flag is what the first scan is gated on.
    val hasPrivilege = hasRoot || hasShizuku

    // Read once when the page enters composition; the holder is then passed to the page content.
    val monitorEnabled = remember { mutableStateOf(SecurityService.isEnabled(context)) }
    // An empty string means no toast is showing; any other value is displayed until the timer
    // below clears it.
    val toast = remember { mutableStateOf("") }
    val selectedTab = remember { mutableIntStateOf(0) }
    // Starts true; the same holder is passed to startScan as isScanning and to both actions in the
    // hit dialog.
    val loading = remember { mutableStateOf(true) }
    // Both lists are read from storage once here. The detail dialog and the list managers change
    // them through saveList, which updates storage and the holder together.
    val whitelist = remember { mutableStateOf<Set<String>>(SecurityWhitelist.get(context)) }
    val blacklist = remember { mutableStateOf<Set<String>>(SecurityBlacklist.get(context)) }
    val results = remember { mutableStateOf<List<ScanResult>>(emptyList()) }
    // A non-null value opens the hit dialog, and closing that dialog sets it back to null.
    val blackHit = remember { mutableStateOf<ScanResult?>(null) }
    val showWhitelistMgr = remember { mutableStateOf(false) }
    val showBlacklistMgr = remember { mutableStateOf(false) }
    // A non-null value opens the detail dialog, and its dismiss sets it back to null.
    val selectedResult = remember { mutableStateOf<ScanResult?>(null) }

    // The first scan runs once on entry; without privilege startScan returns at once.
    LaunchedEffect(Unit) {
        startScan(
            allowScan = hasPrivilege,
            isScanning = loading,
            appContext = context,
            whitelist = whitelist,
            blacklist = blacklist,
            scanResults = results,
            blackHit = blackHit,
            hasRoot = hasRoot,
            hasShizuku = hasShizuku,
            message = toast
        )
    }

    // Rebuilt on each recomposition of the page; it holds the holders themselves rather than their
    // values, so Content reads the current state.
    val content = SecurityScannerPageContent(
        palette = palette,
        hasPrivilege = hasPrivilege,
        hasRoot = hasRoot,
        hasShizuku = hasShizuku,
        context = context,
        onBack = onBack,
        scope = scope,
        monitorEnabled = monitorEnabled,
        toast = toast,
        selectedTab = selectedTab,
        loading = loading,
        whitelist = whitelist,
        blacklist = blacklist,
        results = results,
        blackHit = blackHit,
        showWhitelistMgr = showWhitelistMgr,
        showBlacklistMgr = showBlacklistMgr,
        selectedResult = selectedResult,
    )

    // Content comes first and the toast after it, so the toast draws on top of the page body.
    AppBackground {
        with(content) { Content() }

        // ── Toast ──
        val msg = toast.value
        // Setting the same text again while it shows leaves the key unchanged, so the running
        // timer is not restarted.
        if (msg.isNotEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.BottomCenter) {
                Box(
                    Modifier.padding(bottom = 100.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xCC000000))
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                ) { Text(msg, color = Color.White, fontSize = 13.sp) }
            }
            // A different message restarts the 2 s timer.
            LaunchedEffect(msg) { delay(2000); toast.value = "" }
        }
    }

    // ── Scan detail ──
    selectedResult.value?.let { result ->
        ScanDetailDialog(
            result = result,
            scope = scope,
            hasRoot = hasRoot,
            hasShizuku = hasShizuku,
            palette = palette,
            context = context,
            whitelist = whitelist,
            blacklist = blacklist,
            toast = toast,
            onDismiss = { selectedResult.value = null }
        )
    }

    // ── Black-list hit ──
    blackHit.value?.let { hit ->
        AlertDialog(
            onDismissRequest = { blackHit.value = null },
            shape = RoundedCornerShape(20.dp),
            containerColor = palette.cardColor,
            title = { Text("发现高危名单应用", color = Color(0xFFFF5252), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(hit.appName, color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(hit.packageName, color = palette.secondaryText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Text("该应用在你的高危名单中，建议冻结或卸载。", color = palette.secondaryText, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp))
                }
            },
            confirmButton = {
                Row {
                    // Launched in the page scope rather than the dialog's, so the coroutine is not
                    // tied to this dialog's composition and keeps running if the dialog goes away.
                    TextButton(onClick = {
                        scope.launch {
                            freezeAndRescan(hit, hasRoot, hasShizuku, toast, blackHit, loading, context, whitelist, blacklist, results)
                        }
                    }) { FreezeButtonLabel(palette) }
                    // Same pattern as the freeze button, with the same arguments passed to
                    // uninstallAndRescan.
                    TextButton(onClick = {
                        scope.launch {
                            uninstallAndRescan(hit, hasRoot, hasShizuku, toast, blackHit, loading, context, whitelist, blacklist, results)
                        }
                    }) { UninstallLabel() }
                }
            },
            dismissButton = {
                TextButton(onClick = { blackHit.value = null }) { with(CloseButtonLabel(palette)) { invoke() } }
            }
        )
    }

    // ── 白名单 / 高危名单 ──
    if (showWhitelistMgr.value) {
        // SecurityWhitelist::save is the storage writer. Closing sets the flag to false, which
        // removes the dialog and discards its remembered search text.
        ListManagerDialog("白名单管理", Color(0xFF4CAF50), palette, context, whitelist, SecurityWhitelist::save) {
            showWhitelistMgr.value = false
        }
    }
    if (showBlacklistMgr.value) {
        ListManagerDialog("高危名单管理", Color(0xFFFF5252), palette, context, blacklist, SecurityBlacklist::save) {
            showBlacklistMgr.value = false
        }
    }
}

/** Persists the new set and puts it into the page's state. */
private fun saveList(
    context: Context,
    list: MutableState<Set<String>>,
    save: (Context, Set<String>) -> Unit,
    set: Set<String>
) {
    // Storage is written before the state, so if save throws, the page keeps showing the old set.
    save(context, set)
    list.value = set
}

/**
 * Example: toggling 'a' in {a, b} gives {b}, and toggling 'c' gives {a, b, c}. A new set is
 * returned each time, so the state holder sees a changed value.
 */
private fun toggled(set: Set<String>, pkg: String): Set<String> = if (pkg in set) set - pkg else set + pkg

@Composable
private fun ScanDetailDialog(
    result: ScanResult,
    scope: CoroutineScope,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    palette: ThemePalette,
    context: Context,
    whitelist: MutableState<Set<String>>,
    blacklist: MutableState<Set<String>>,
    toast: MutableState<String>,
    onDismiss: () -> Unit
) {
    // A tap outside or the back gesture calls onDismiss, the same callback the content receives.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(20.dp),
        containerColor = palette.cardColor,
        title = { Text(result.appName, color = palette.primaryText, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(result.packageName, color = palette.secondaryText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Text("风险评分：${result.score}", color = palette.primaryText, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp))
                // Each reason becomes its own bullet line; an empty list shows only the package
                // name and the score.
                result.reasons.forEach { Text("• $it", color = palette.secondaryText, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            // The toggles leave the dialog open; the labels follow the updated sets.
            ScanDetailDialogContent(
                scope = scope,
                result = result,
                hasRoot = hasRoot,
                hasShizuku = hasShizuku,
                onAction = { toast.value = it },
                onDismiss = onDismiss,
                palette = palette,
                onToggleWhitelist = { saveList(context, whitelist, SecurityWhitelist::save, toggled(whitelist.value, it)) },
                onToggleBlacklist = { pkg, _ -> saveList(context, blacklist, SecurityBlacklist::save, toggled(blacklist.value, pkg)) },
                whitelist = whitelist.value,
                blacklist = blacklist.value,
            ).Content()
        }
    )
}

@Composable
private fun ListManagerDialog(
    title: String,
    accentColor: Color,
    palette: ThemePalette,
    context: Context,
    list: MutableState<Set<String>>,
    save: (Context, Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered inside the dialog, so the query starts empty each time the dialog opens.
    val searchQuery = remember { mutableStateOf("") }
    val apps = remember { mutableStateOf<List<AppBrief>>(emptyList()) }
    // Loads once per opening, off the main thread; until it finishes, the search list is empty.
    LaunchedEffect(Unit) { apps.value = withContext(Dispatchers.IO) { loadUserAppBriefs(context) } }
    // Recomputed only when the app list or the query changes. A blank query trims to an empty
    // string, which every name contains, so all apps show.
    val searchResults = remember(apps.value, searchQuery.value) {
        val q = searchQuery.value.trim()
        apps.value.filter { it.appName.contains(q, ignoreCase = true) || it.packageName.contains(q, ignoreCase = true) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(20.dp),
        containerColor = palette.cardColor,
        title = { Text(title, color = palette.primaryText, fontWeight = FontWeight.Bold) },
        text = {
            ListManagerDialogContent(
                palette = palette,
                accentColor = accentColor,
                searchResults = searchResults,
                current = list.value,
                searchQuery = searchQuery,
                onAdd = { saveList(context, list, save, list.value + it) },
                onRemove = { saveList(context, list, save, list.value - it) },
                pm = context.packageManager
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { with(CloseButtonLabel(palette)) { invoke() } }
        }
    )
}

/** Installed user apps (not this app), by label; also listed by the defence overlay. */
internal fun loadUserAppBriefs(context: Context): List<AppBrief> {
    val pm = context.packageManager
    // Infix and binds tighter than ==, so the filter tests (flags and FLAG_SYSTEM) == 0. That
    // drops system apps, including updated ones since they keep FLAG_SYSTEM, and also this app
    // itself. Labels sort lowercased, so 'apple' comes before 'Banana', and an icon that fails to
    // load becomes null.
    @Suppress("DEPRECATION")
    return pm.getInstalledApplications(0)
        .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 && it.packageName != context.packageName }
        .map { ai ->
            AppBrief(
                packageName = ai.packageName,
                appName = pm.getApplicationLabel(ai).toString(),
                icon = try { pm.getApplicationIcon(ai.packageName) } catch (_: Exception) { null }
            )
        }
        .sortedBy { it.appName.lowercase() }
}

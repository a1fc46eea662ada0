/*
 * Shows the installed packages in a two-tab Compose screen: a searchable, category-filtered list
 * whose entries open a detail dialog, and a list of disabled packages with an unfreeze button.
 * AppManagerPage owns all the state: load flag, package list, tab index, query, filter, selected
 * entry and toast text. It passes values and callbacks down to AppInfoTab, FreezeTab and
 * AppDetailDialog. Package data is read through PackageManager on Dispatchers.IO by loadApps and
 * loadAllApps, and per-package details by loadAppDetail when the dialog opens. Freeze and unfreeze
 * calls are chosen by whether the package is a system app, and each success triggers a full reload
 * of the list.
 */
package com.nordevik.tools.set

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.nordevik.tools.AppBackground
import com.nordevik.tools.currentPalette
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root screen of the page; every piece of UI state lives here and is handed to the tabs and dialog
 * as plain values plus callbacks that write back into these states.
 */
@Composable
fun AppManagerPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = currentPalette()

    // Both capability results are remembered once for the page's lifetime, so a refresh reloads
    // the package list but does not run checkRoot() or shizukuOk() again.
    val root = remember { checkRoot() }
    val shizuku = remember { shizukuOk() }

    // Starts true so the first frame shows the loading text rather than an empty-list message
    // before the first load finishes.
    val loading = remember { mutableStateOf(true) }
    val apps = remember { mutableStateOf<List<AppEntry>>(emptyList()) }
    // Tab index: 0 is the info list and 1 the freeze list; the content switch and both bottom
    // buttons read it.
    val selected = remember { mutableIntStateOf(0) }

    // Keyed on Unit, this runs the initial load once when the page enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadApps(loading, ctx, apps)
    }

    // Launched on the page-level scope, so a reload started from the detail dialog keeps running
    // after the dialog leaves composition and its own scope is cancelled.
    val refresh: () -> Unit = {
        scope.launch {
            loadApps(loading, ctx, apps)
        }
    }

    val toast = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val detailAppState = remember { mutableStateOf<AppEntry?>(null) }
    val appFilter = remember { mutableStateOf(AppFilter.ALL) }
    val filterMenuOpen = remember { mutableStateOf(false) }

    // Recomputed only when the list, the query or the filter changes. The query is applied first,
    // case-insensitively against name or package; then the category. For example, query "cam" with
    // USER keeps a non-system entry whose name or package contains "Cam" in any case. A blank
    // query skips text matching.
    val filteredApps = remember(apps.value, query.value, appFilter.value) {
        var result = apps.value
        if (query.value.isNotBlank()) {
            result = result.filter {
                it.appName.contains(query.value, ignoreCase = true) ||
                    it.packageName.contains(query.value, ignoreCase = true)
            }
        }
        when (appFilter.value) {
            AppFilter.ALL -> result
            AppFilter.USER -> result.filter { !it.isSystem }
            AppFilter.SYSTEM -> result.filter { it.isSystem }
        }
    }

    AppBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // ── Header ──
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) { Text("← 返回", color = palette.primaryText, fontSize = 14.sp) }
                Spacer(Modifier.weight(1f))
                // The Box anchors the DropdownMenu to the filter button; each menu item sets the
                // filter and closes the menu in the same click.
                Box {
                    TextButton(onClick = { filterMenuOpen.value = true }) {
                        Text(
                            when (appFilter.value) {
                                AppFilter.ALL -> "全部"
                                AppFilter.USER -> "用户"
                                AppFilter.SYSTEM -> "系统"
                            } + " ▼",
                            color = palette.accentColor, fontSize = 13.sp
                        )
                    }
                    DropdownMenu(expanded = filterMenuOpen.value, onDismissRequest = { filterMenuOpen.value = false }) {
                        DropdownMenuItem(text = { Text("全部") }, onClick = { appFilter.value = AppFilter.ALL; filterMenuOpen.value = false })
                        DropdownMenuItem(text = { Text("用户") }, onClick = { appFilter.value = AppFilter.USER; filterMenuOpen.value = false })
                        DropdownMenuItem(text = { Text("系统") }, onClick = { appFilter.value = AppFilter.SYSTEM; filterMenuOpen.value = false })
                    }
                }
                TextButton(onClick = refresh) { Text("刷新", color = palette.accentColor, fontSize = 14.sp) }
            }

            // ── Search ──
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text("搜索应用...", color = palette.secondaryText, fontSize = 13.sp) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = palette.accentColor,
                    unfocusedBorderColor = palette.secondaryText.copy(alpha = 0.15f),
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent
                )
            )

            // ── Content ──
            // weight(1f) leaves the bottom bar its height; fillMaxSize here pushed it off screen.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The info tab gets the searched and filtered list, while the freeze tab gets
                // every disabled entry from the full list, so search and the category filter do
                // not apply to it.
                if (selected.intValue == 0) {
                    AppInfoTab(
                        list = filteredApps,
                        loading = loading.value,
                        onSelect = { detailAppState.value = it }
                    )
                } else {
                    FreezeTab(
                        list = apps.value.filter { !it.isEnabled },
                        loading = loading.value,
                        hasRoot = root,
                        hasShizuku = shizuku,
                        onToast = { toast.value = it },
                        onReload = refresh
                    )
                }
            }

            // ── Bottom bar ──
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each bottom button paints itself with the accent color and white text only while
                // its own index is selected.
                Button(
                    onClick = { selected.intValue = 0 }, modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        if (selected.intValue == 0) palette.accentColor else palette.cardColor
                    )
                ) { Text("应用信息", color = if (selected.intValue == 0) Color.White else palette.primaryText) }
                Button(
                    onClick = { selected.intValue = 1 }, modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        if (selected.intValue == 1) palette.accentColor else palette.cardColor
                    )
                ) { Text("应用冻结", color = if (selected.intValue == 1) Color.White else palette.primaryText) }
            }
        }
    }

    // ── App Detail Dialog ──
    val detailApp = detailAppState.value
    // The dialog exists only while an entry is selected; its onDismiss clears the selection, which
    // removes it.
    if (detailApp != null) {
        AppDetailDialog(
            detailApp, root, shizuku,
            onDismiss = { detailAppState.value = null },
            onReload = { refresh() },
            onToast = { toast.value = it }
        )
    }

    // ── Toast ──
    toast.value?.let { msg ->
        Box(Modifier.fillMaxSize(), Alignment.BottomCenter) {
            // Drawn after the main column in the same composable, this box sits on top of the
            // content, 100 dp above the bottom edge.
            Box(
                Modifier.padding(bottom = 100.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) { Text(msg, color = Color.White, fontSize = 13.sp) }
        }
        // Keyed on the message text, so a different message restarts the two-second timer, after
        // which the toast is cleared.
        LaunchedEffect(msg) { delay(2000); toast.value = null }
    }
}

// ── Tab 1: App Info ─────────────────────────────────────────────────────

@Composable
internal fun AppInfoTab(list: List<AppEntry>, loading: Boolean, onSelect: (AppEntry) -> Unit) {
    // Loading is checked before emptiness, so an empty list during a load shows the loading text.
    // Otherwise an empty result shows the no-match text, and each entry renders as a clickable
    // card that passes itself to onSelect.
    val palette = currentPalette()
    when {
        loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("加载中...", color = palette.secondaryText) }
        list.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text("没有匹配的应用", color = palette.secondaryText)
        }
        else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { a ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(palette.cardColor)
                        .clickable { onSelect(a) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppIcon(a.icon, 40.dp, palette.accentColor)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.appName, color = palette.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(2.dp))
                        Text(a.packageName, color = palette.secondaryText, fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.height(2.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("v${a.versionName}", color = palette.secondaryText, fontSize = 10.sp)
                            // Tags appear only for system or disabled entries; an enabled user app
                            // shows the version alone.
                            if (a.isSystem) SystemTag(palette.secondaryText)
                            if (!a.isEnabled) FrozenTag()
                        }
                    }
                    Text("›", color = palette.secondaryText, fontSize = 18.sp)
                }
            }
        }
    }
}

// ── Tab 2: Freeze ───────────────────────────────────────────────────────

@Composable
internal fun FreezeTab(
    list: List<AppEntry>,
    loading: Boolean,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    onToast: (String) -> Unit,
    onReload: () -> Unit
) {
    // canFreeze gates every unfreeze button; with neither capability the buttons are disabled and
    // their labels greyed.
    val palette = currentPalette()
    val scope = rememberCoroutineScope()
    val canFreeze = hasRoot || hasShizuku

    // Package currently being unfrozen, null when idle
    val busyPkg = remember { mutableStateOf<String?>(null) }

    when {
        loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("加载中...", color = palette.secondaryText) }
        list.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("没有已冻结的应用", color = palette.secondaryText, fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                Text("提示：在「应用信息」里点应用可以冻结它", color = palette.secondaryText, fontSize = 12.sp)
            }
        }
        else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { a ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(palette.cardColor).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppIcon(a.icon, 36.dp, palette.accentColor)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(a.appName, color = palette.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(6.dp))
                            FrozenTag()
                        }
                        Text(a.packageName, color = palette.secondaryText, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // busyPkg is set before the suspend call and cleared after it.
                                // Every row's button checks it for null, so all unfreeze buttons
                                // stay disabled until this call returns.
                                busyPkg.value = a.packageName
                                // System apps take the path that receives only hasShizuku; user
                                // apps get both flags.
                                val ok = if (a.isSystem)
                                    unfreezeSystemApp(a.packageName, hasShizuku)
                                else
                                    unfreezeUserApp(a.packageName, hasRoot, hasShizuku)
                                busyPkg.value = null
                                // On success the whole page reloads, and the entry leaves this
                                // list once it is reported as enabled.
                                if (ok) {
                                    onToast("${a.appName} 已解冻")
                                    onReload()
                                } else {
                                    onToast("解冻失败，需要 Shizuku 或 Root")
                                }
                            }
                        },
                        enabled = canFreeze && busyPkg.value == null
                    ) { Text("解冻", color = if (canFreeze) palette.accentColor else palette.secondaryText,
                        fontSize = 12.sp) }
                }
            }
        }
    }
}

// ── App Detail Dialog ───────────────────────────────────────────────────

@Composable
private fun AppDetailDialog(
    app: AppEntry,
    hasRoot: Boolean,
    hasShizuku: Boolean,
    onDismiss: () -> Unit,
    onReload: () -> Unit,
    onToast: (String) -> Unit
) {
    // Fields already in AppEntry render at once; SDK levels, data directory, signature and
    // permissions fill in when loadAppDetail returns.
    val palette = currentPalette()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<AppDetail?>(null) }
    val pkg = app.packageName

    // Keyed on the package name, the detail read runs on IO when the dialog opens; until it
    // completes, detail stays null and the loading text shows.
    LaunchedEffect(pkg) {
        detail.value = withContext(Dispatchers.IO) { loadAppDetail(ctx, app) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(20.dp), containerColor = palette.cardColor,
        title = null,
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).verticalScroll(rememberScrollState())) {
                // Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(app.icon, 56.dp, palette.accentColor)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(app.appName, color = palette.primaryText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(app.packageName, color = palette.secondaryText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (app.isSystem) SystemTag(palette.secondaryText)
                    // Exactly one state tag shows: frozen for a disabled entry, otherwise enabled.
                    if (!app.isEnabled) FrozenTag() else EnabledTag()
                }
                Spacer(Modifier.height(16.dp))

                InfoLine("版本名", app.versionName)
                InfoLine("版本号", "${app.versionCode}")
                InfoLine("APK 大小", formatSize(app.apkSize))
                InfoLine("安装时间", formatDateTime(app.installTime))
                InfoLine("更新时间", formatDateTime(app.updateTime))

                val d = detail.value
                if (d != null) {
                    InfoLine("目标 SDK", "${d.targetSdk}")
                    InfoLine("最小 SDK", "${d.minSdk}")
                    InfoLine("数据目录", d.dataDir)
                    // A blank signature, from a package with no signers returned or a failed read,
                    // hides this row.
                    if (d.signature.isNotBlank()) {
                        InfoLine("签名", d.signature)
                    }
                    if (d.permissions.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text("权限 (${d.permissions.size})", color = palette.primaryText,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // At most 20 permissions are listed; for example, 27 requested shows 20
                        // lines plus a line counting the other 7.
                        d.permissions.take(20).forEach { perm ->
                            Text("· $perm", color = palette.secondaryText, fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                        if (d.permissions.size > 20) {
                            Text("... 还有 ${d.permissions.size - 20} 项", color = palette.secondaryText, fontSize = 11.sp)
                        }
                    }
                } else {
                    Spacer(Modifier.height(12.dp))
                    Text("正在加载详细信息...", color = palette.secondaryText, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Row {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Both kinds toggle between freeze and unfreeze; system apps go through
                            // the Shizuku-only path.
                            val ok = if (app.isSystem) {
                                // The action follows the state captured in app when the dialog
                                // opened: an enabled entry is frozen, a disabled one unfrozen.
                                if (app.isEnabled) freezeSystemApp(app.packageName, hasShizuku)
                                else unfreezeSystemApp(app.packageName, hasShizuku)
                            } else {
                                if (app.isEnabled) freezeUserApp(app.packageName, hasRoot, hasShizuku)
                                else unfreezeUserApp(app.packageName, hasRoot, hasShizuku)
                            }
                            // The list reloads only on success; a failure shows a message. The
                            // dialog closes either way.
                            if (ok) onReload() else onToast("操作失败，需要 Shizuku 或 Root")
                            // Runs last because clearing the selection removes the dialog, and
                            // once it leaves composition its scope and any work still running in
                            // it are cancelled.
                            onDismiss()
                        }
                    },
                    enabled = hasRoot || hasShizuku
                ) {
                    Text(
                        when {
                            app.isEnabled -> "冻结"
                            else -> "解冻"
                        }
                    )
                }
                TextButton(onClick = onDismiss) { Text("关闭", color = palette.primaryText) }
            }
        }
    )
}

/**
 * Puts the label at the left and the value in the remaining width after a 12 dp gap,
 * right-aligned, so a long value such as a data path wraps within its own column.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    val palette = currentPalette()
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = palette.secondaryText, fontSize = 12.sp)
        Text(value, color = palette.primaryText, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f).padding(start = 12.dp), textAlign = TextAlign.End)
    }
}

// ── Helpers ─────────────────────────────────────────────────────────────

/** Loading on, the app list read on IO, loading off. */
internal suspend fun loadApps(
    loading: MutableState<Boolean>,
    context: Context,
    apps: MutableState<List<AppEntry>>,
) {
    loading.value = true
    // The list is replaced as a whole new reference, which changes the key of filteredApps and
    // makes it recompute.
    apps.value = withContext(Dispatchers.IO) { loadAllApps(context) }
    loading.value = false
}

/**
 * Builds one AppEntry per installed package, leaving out this app itself and packages without
 * application info. It blocks, and in this file it is only called inside
 * withContext(Dispatchers.IO).
 */
private fun loadAllApps(ctx: Context): List<AppEntry> {
    val pm = ctx.packageManager
    val list = mutableListOf<AppEntry>()

    // Flags 0 requests no extra sections such as signatures or permissions; those are read for one
    // package at a time in loadAppDetail.
    @Suppress("DEPRECATION")
    val infos = pm.getInstalledPackages(0)

    for (pi in infos) {
        val ai = pi.applicationInfo ?: continue
        if (pi.packageName == ctx.packageName) continue

        // In Kotlin the infix and binds tighter than !=, so this tests the FLAG_SYSTEM bit: flags
        // 0x81 gives true, 0x80 gives false.
        val isSystem = ai.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0

        // Calculate APK size
        var apkSize = 0L
        // The size is the length of the base APK file alone; a missing file or any exception
        // leaves it at 0, which formatSize shows as "0 B".
        try {
            val sourceDir = File(ai.sourceDir)
            if (sourceDir.exists()) apkSize = sourceDir.length()
        } catch (_: Exception) {}

        // longVersionCode exists from API 28; earlier releases only have the int versionCode,
        // which is widened to Long here.
        val vc = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else {
            @Suppress("DEPRECATION") pi.versionCode.toLong()
        }

        // A null versionName becomes "?", and an icon that cannot be loaded becomes null, which
        // AppIcon draws as a tinted placeholder.
        list.add(AppEntry(
            packageName = pi.packageName,
            appName = pm.getApplicationLabel(ai).toString(),
            versionName = pi.versionName ?: "?",
            versionCode = vc,
            isSystem = isSystem,
            isEnabled = ai.enabled,
            installTime = pi.firstInstallTime,
            updateTime = pi.lastUpdateTime,
            apkSize = apkSize,
            icon = try { pm.getApplicationIcon(pi.packageName) } catch (_: Exception) { null }
        ))
    }

    // false sorts before true, so user apps come first and each group is ordered by lowercase
    // name; for example, user app "camera" precedes user app "Zeta", and both precede any system
    // app.
    return list.sortedWith(compareBy({ it.isSystem }, { it.appName.lowercase() }))
}

/**
 * Reads target and minimum SDK, data directory, signing digest and requested permissions for one
 * package. It blocks and is called on IO by the dialog. If the lookup throws, for example because
 * the package was removed, it returns zeros and empty values instead of propagating the exception.
 */
internal fun loadAppDetail(ctx: Context, app: AppEntry): AppDetail {
    val pm = ctx.packageManager
    return try {
        @Suppress("DEPRECATION")
        val pi = pm.getPackageInfo(app.packageName,
            PackageManager.GET_SIGNATURES or PackageManager.GET_PERMISSIONS)
        val ai = pi.applicationInfo
        // Null requestedPermissions, for a package declaring none, becomes an empty list, which
        // hides the permissions section in the dialog.
        val permissions = pi.requestedPermissions?.toList() ?: emptyList()

        var sig = ""
        // A failure while hashing leaves sig blank but keeps every other field.
        try {
            @Suppress("DEPRECATION")
            val signatures = pi.signatures
            if (!signatures.isNullOrEmpty()) {
                // Only the first signer is hashed; SHA-1 yields 20 bytes, and two lowercase hex
                // digits per byte give 40 characters, all of which take(40) keeps.
                val digest = MessageDigest.getInstance("SHA-1").digest(signatures.first().toByteArray())
                sig = digest.joinToString("") { "%02x".format(it) }.take(40)
            }
        } catch (_: Exception) {}

        AppDetail(
            targetSdk = ai?.targetSdkVersion ?: 0,
            minSdk = ai?.minSdkVersion ?: 0,
            dataDir = ai?.dataDir ?: "",
            signature = sig,
            permissions = permissions
        )
    } catch (_: Exception) { AppDetail(0, 0, "", "", emptyList()) }
}

/**
 * Rasterizes the drawable at twice the dp number in pixels, then scales it to size with rounded
 * corners; for example, 40.dp becomes an 80×80 bitmap. A null drawable becomes a same-sized box
 * tinted with the accent at 15% alpha. The bitmap is rebuilt each time this composable runs.
 */
@Composable
private fun AppIcon(drawable: Drawable?, size: Dp, accent: Color) {
    if (drawable != null) {
        val bmp = drawable.toBitmap(size.value.toInt() * 2, size.value.toInt() * 2).asImageBitmap()
        Image(bmp, null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(10.dp)))
    } else {
        Box(Modifier.size(size).clip(RoundedCornerShape(10.dp))
            .background(accent.copy(alpha = 0.15f)))
    }
}

/**
 * Tints the background with the given color at 20% alpha behind text drawn in the full color.
 */
@Composable
private fun SystemTag(color: Color) {
    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(color.copy(alpha = 0.2f))
        .padding(horizontal = 5.dp, vertical = 1.dp)) {
        Text("系统", color = color, fontSize = 10.sp)
    }
}

/**
 * Fixed red chip, used by both tabs and the dialog to mark disabled entries.
 */
@Composable
fun FrozenTag() {
    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFFFF5252).copy(alpha = 0.2f))
        .padding(horizontal = 5.dp, vertical = 1.dp)) {
        Text("已冻结", color = Color(0xFFFF5252), fontSize = 10.sp)
    }
}

/**
 * Fixed green counterpart to FrozenTag, shown only in the dialog for enabled entries.
 */
@Composable
private fun EnabledTag() {
    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFF4CAF50).copy(alpha = 0.2f))
        .padding(horizontal = 5.dp, vertical = 1.dp)) {
        Text("正常", color = Color(0xFF4CAF50), fontSize = 10.sp)
    }
}

/**
 * Steps through binary units, dividing by 1024 each time, with one decimal place in the default
 * locale. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB";
 * anything from 1024 MB up is shown in GB.
 */
private fun formatSize(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024.0) return String.format("%.1f KB", kb)
    val mb = kb / 1024.0
    if (mb < 1024.0) return String.format("%.1f MB", mb)
    return String.format("%.1f GB", mb / 1024.0)
}

/**
 * Formats epoch milliseconds in the device's default time zone and locale as year-month-day
 * hour:minute, and returns "?" if formatting throws.
 */
private fun formatDateTime(ts: Long): String {
    return try {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ts))
    } catch (_: Exception) { "?" }
}

/*
 * Collects running app processes and shows them as a list tab with stop and kill buttons on each
 * row. loadRunningProcesses merges pids from ActivityManager and /proc into one map, then keeps
 * only names whose package part is installed, labelling each with its app name. ProcessManagerTab
 * holds three state holders: processes, loading and working. It fills them once through
 * reloadProcesses on first composition, and again through refreshProcessesAction from the refresh
 * button. The row click objects receive the same holders, so they share the list, the loading flag
 * and the running-row marker with the refresh path.
 */
package com.nordevik.tools.set

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.nordevik.tools.currentPalette
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一个运行中的应用进程 */
data class ProcessInfo(
    val pid: Int,
    val packageName: String,
    val appName: String
)

/**
 * Running processes of installed apps: ActivityManager first, then /proc the way
 * SecurityService.isProcessRunning reads it. A process name is pkg or pkg:suffix; names that are
 * no installed package are dropped, and a pid is listed once.
 */
internal suspend fun loadRunningProcesses(context: Context): List<ProcessInfo> = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    /**
     * Insertion order is kept, so ActivityManager entries come first and /proc ones follow in
     * listing order; the returned list keeps that order.
     */
    val found = linkedMapOf<Int, String>()
    try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null list from runningAppProcesses just gives an empty loop, and putIfAbsent keeps the
        // first name reported for a pid. An exception ends this pass with what was collected so
        // far, and /proc is still read.
        for (p in am.runningAppProcesses ?: emptyList()) found.putIfAbsent(p.pid, p.processName)
    } catch (e: Exception) {}
    try {
        // listFiles returns null when /proc cannot be listed, which leaves the map as
        // ActivityManager filled it.
        for (dir in File("/proc").listFiles() ?: emptyArray()) {
            // Only numeric entries are process directories; names such as self are skipped.
            val pid = dir.name.toIntOrNull() ?: continue
            // A pid that ActivityManager already named keeps that name; /proc only adds the pids
            // it lacked.
            if (!dir.isDirectory || found.containsKey(pid)) continue
            val cmdline = File(dir, "cmdline")
            if (!cmdline.exists()) continue
            // cmdline is NUL-separated; the process name is its first field.
            val name = try { cmdline.readText().substringBefore('\u0000').trim() } catch (e: Exception) { "" }
            // A failed read yields an empty string, and so does an empty cmdline such as a kernel
            // thread has; neither is stored.
            if (name.isNotEmpty()) found[pid] = name
        }
    } catch (e: Exception) {}
    /**
     * Example: 'com.example.app:push' gives the package 'com.example.app'. A name without a colon,
     * such as '/system/bin/sh', is used whole; getApplicationInfo throws for it and the entry is
     * dropped. Several pids of one package each keep their own entry.
     */
    found.mapNotNull { (pid, name) ->
        val pkg = name.substringBefore(':')
        try {
            val label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            ProcessInfo(pid, pkg, label)
        } catch (e: Exception) { null }
    }
}

/**
 * 进程管理：运行中的应用进程，每行可停止（am force-stop）或强杀（kill -9）。blacklist 只用于标记高危。
 */
@Composable
fun ProcessManagerTab(
    hasRoot: Boolean,
    hasShizuku: Boolean,
    blacklist: Set<String>,
    toast: (String) -> Unit
) {
    val palette = currentPalette()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val processes = remember { mutableStateOf<List<ProcessInfo>>(emptyList()) }
    // Starts true, so the first frame shows the loading text rather than the empty-list message
    // before any load has run.
    val loading = remember { mutableStateOf(true) }
    // Package of the row whose command is running, null when idle
    val working = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, this runs once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadProcesses(context, processes, loading) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is of processes, not apps: one package running two processes adds two.
            Text("运行中进程 ${processes.value.size}", color = palette.secondaryText, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            // loading is set before the coroutine starts, so the list gives way to the loading
            // text on the same frame as the tap.
            IconButton(onClick = {
                loading.value = true
                scope.launch { refreshProcessesAction(context, processes, loading) }
            }) { refreshIconContent(palette) }
        }
        when {
            // Loading wins over both other branches: while it is true the list stays hidden even
            // when processes holds entries.
            loading.value -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("加载中...", color = palette.secondaryText) }
            processes.value.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("没有运行中的应用进程", color = palette.secondaryText, fontSize = 15.sp)
            }
            else -> {
                // One snapshot feeds the count, keys, content types and rows, so all of them index
                // the same list.
                val list = processes.value
                // The lookup is typed (Int) -> Any? but never yields null here: the key is the pid.
                @Suppress("UNCHECKED_CAST")
                val keyOf = ProcessListKeyLookup({ (it as ProcessInfo).pid }, list) as (Int) -> Any
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys must be unique within a LazyColumn. Pids are unique because the map
                    // they come from is keyed by pid, whereas packageName can repeat across
                    // processes.
                    items(
                        list.size,
                        key = keyOf,
                        contentType = ProcessListContentTypeLookup(ProcessListDefaultContentType, list)
                    ) { i ->
                        val proc = list[i]
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(palette.cardColor).padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(proc.appName, color = palette.primaryText, fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    // Membership is tested by package, so every process of a
                                    // listed package gets the badge.
                                    if (proc.packageName in blacklist) {
                                        Spacer(Modifier.width(6.dp))
                                        Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFFFF5252).copy(alpha = 0.2f))
                                            .padding(horizontal = 5.dp, vertical = 1.dp)) {
                                            Text("高危", color = Color(0xFFFF5252), fontSize = 10.sp)
                                        }
                                    }
                                }
                                Text(proc.packageName, color = palette.secondaryText, fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace, maxLines = 1)
                                Text("PID ${proc.pid}", color = palette.secondaryText, fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace)
                            }
                            // working holds a package, so while a command runs for it, every row
                            // of that package swaps its buttons for the spinner; rows of other
                            // packages keep theirs.
                            if (working.value == proc.packageName) {
                                CircularProgressIndicator(Modifier.size(20.dp), color = palette.accentColor, strokeWidth = 2.dp)
                            } else {
                                // Both handlers get the same working, processes and loading
                                // holders as the refresh path, plus the privilege flags and toast.
                                TextButton(onClick = StopProcessClick(proc, scope, working, toast, hasRoot, hasShizuku,
                                    context, processes, loading)) {
                                    Text("停止", color = palette.accentColor, fontSize = 12.sp)
                                }
                                TextButton(onClick = KillPidClick(proc, scope, working, toast, hasRoot, hasShizuku,
                                    context, processes, loading)) {
                                    Text("强杀", color = Color(0xFFFF5252), fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

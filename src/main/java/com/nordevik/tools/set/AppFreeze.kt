package com.nordevik.tools.set

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The callers launch these on the main dispatcher, so the blocking shell call runs on IO.

/** 冻结用户应用：`pm disable-user --user 0`，Root 或 Shizuku。 */
internal suspend fun freezeUserApp(pkg: String, hasRoot: Boolean, hasShizuku: Boolean): Boolean =
    withContext(Dispatchers.IO) { execShell("pm disable-user --user 0 $pkg", hasRoot, hasShizuku) }

/** 解冻用户应用：`pm enable`，Root 或 Shizuku。 */
internal suspend fun unfreezeUserApp(pkg: String, hasRoot: Boolean, hasShizuku: Boolean): Boolean =
    withContext(Dispatchers.IO) { execShell("pm enable $pkg", hasRoot, hasShizuku) }

/** 冻结系统应用：仅走 Shizuku。 */
internal suspend fun freezeSystemApp(pkg: String, hasShizuku: Boolean): Boolean =
    withContext(Dispatchers.IO) { execShell("pm disable-user --user 0 $pkg", false, hasShizuku) }

/** 解冻系统应用：仅走 Shizuku。 */
internal suspend fun unfreezeSystemApp(pkg: String, hasShizuku: Boolean): Boolean =
    withContext(Dispatchers.IO) { execShell("pm enable $pkg", false, hasShizuku) }

package com.nordevik.tools.set

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 在协程中重新加载应用列表（与 [reloadAppsFirst] 同逻辑）。
 */
internal suspend fun reloadAppsSecond(
    loading: MutableState<Boolean>,
    context: Context,
    apps: MutableState<List<AppEntry>>,
) {
    // Same call as reloadAppsFirst; any change should be mirrored there.
    loadApps(loading, context, apps)
}

/*
 * Forwards all three arguments unchanged to loadApps and adds no behaviour of its own.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 在协程中重新加载应用列表。
 */
internal suspend fun reloadApps(
    loading: MutableState<Boolean>,
    context: Context,
    apps: MutableState<List<AppEntry>>,
) {
    loadApps(loading, context, apps)
}

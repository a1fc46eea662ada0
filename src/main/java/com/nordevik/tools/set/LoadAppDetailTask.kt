/*
 * Captures a context and an app so loadAppDetail can run later in a coroutine.
 */
package com.nordevik.tools.set

import android.content.Context

class LoadAppDetailTask(
    private val context: Context,
    private val app: AppEntry,
) {
    suspend fun load(): AppDetail? { return loadAppDetail(context, app) }
}

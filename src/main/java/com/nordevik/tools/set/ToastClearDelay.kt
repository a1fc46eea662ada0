/*
 * Suspends for two seconds, then hides the toast by setting its message to null.
 */
package com.nordevik.tools.set

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun clearToastAfterDelay(message: MutableState<String?>) {
    delay(2000)
    message.value = null
}

/*
 * Keeps the active AppTheme as Compose state backed by private SharedPreferences. init reads the
 * stored name once at startup, and setTheme updates the state, then saves the name asynchronously.
 */
package com.nordevik.tools

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 主题管理器：负责持久化当前主题，并暴露为 Compose State。
 * 调用 init() 后，通过 setTheme() 修改主题可触发整个 App 重组换肤。
 */
object ThemeManager {
    private const val PREF_NAME = "app_theme_pref"
    private const val KEY_THEME = "current_theme"

    /** 当前主题（Compose 响应式状态，修改后全局重组） */
    var current by mutableStateOf(AppTheme.GOOGLE)
        private set

    fun init(context: Context) {
        val name = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_THEME, AppTheme.GOOGLE.name)
        // A missing key yields GOOGLE, and an unknown stored name makes valueOf throw, which also
        // falls back to GOOGLE.
        current = try { AppTheme.valueOf(name ?: AppTheme.GOOGLE.name) }
                  catch (e: Exception) { AppTheme.GOOGLE }
    }

    fun setTheme(context: Context, theme: AppTheme) {
        current = theme
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_THEME, theme.name).apply()
    }
}

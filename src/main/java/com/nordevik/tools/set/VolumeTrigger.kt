package com.nordevik.tools.set

import android.content.Context
import android.view.KeyEvent

/**
 * 音量键防御：连续按音量- 10 次弹出防御窗口。
 * Presses come from VolumeAccessibilityService (any screen) and from MainActivity (app in front).
 */
object VolumeTrigger {
    private const val PREF_NAME = "volume_trigger"
    private const val KEY_ENABLED = "enabled"

    /** Presses in a row that open the defence overlay. */
    const val PRESSES_TO_TRIGGER = 10

    /** A longer pause between two presses starts the count again. */
    const val MAX_PRESS_GAP_MS = 1500L

    private var count = 0
    private var lastPressTime = -1L

    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Counts a volume-down press; other keys, key-ups and auto-repeats of a held key are ignored.
     * Returns true when this press opened the defence overlay.
     */
    fun onKeyEvent(context: Context, event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
        return onVolumeDown(context, event.eventTime)
    }

    private fun onVolumeDown(context: Context, eventTime: Long): Boolean {
        if (!isEnabled(context)) {
            count = 0
            return false
        }
        // With the accessibility service on and the app in front, both feed the same press
        // (same event time); it counts once.
        if (eventTime == lastPressTime) return false
        if (eventTime - lastPressTime > MAX_PRESS_GAP_MS) count = 0
        lastPressTime = eventTime
        count++
        if (count < PRESSES_TO_TRIGGER) return false
        count = 0
        DefenseOverlay.show(context)
        return true
    }
}

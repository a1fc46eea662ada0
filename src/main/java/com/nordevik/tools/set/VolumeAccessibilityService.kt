package com.nordevik.tools.set

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * 无障碍服务：在任何界面监听音量键。Key-event filtering is requested by
 * R.xml.volume_accessibility_config (flagRequestFilterKeyEvents).
 */
class VolumeAccessibilityService : AccessibilityService() {
    override fun onKeyEvent(event: KeyEvent): Boolean {
        VolumeTrigger.onKeyEvent(this, event)
        // Never consumes the key, so the volume still changes as usual.
        return false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}

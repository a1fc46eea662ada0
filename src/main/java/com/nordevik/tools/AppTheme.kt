/*
 * Lists the selectable themes, each with a display name and description.
 */
package com.nordevik.tools

/**
 * 可切换主题的枚举。
 */
enum class AppTheme(val displayName: String, val desc: String) {
    GOOGLE("Google Material 3", "白底卡片，简洁克制"),
    MIUIX("Miuix (HyperOS)", "大圆角 + 柔和弥散阴影")
}

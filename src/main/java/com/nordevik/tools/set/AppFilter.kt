/*
 * Filters the app list by all, user or system apps.
 */
package com.nordevik.tools.set

/** 应用列表的筛选方式。 */
enum class AppFilter(val label: String) {
	ALL("全部"),
	USER("仅用户"),
	SYSTEM("仅系统")
}

package com.nordevik.tools.set

/** 系统信息的一行：名称与取值。 */
data class InfoItem(val label: String, val value: String)

package com.nordevik.tools.set

/** 应用详情：SDK 版本、数据目录、签名与权限。 */
data class AppDetail(
    val targetSdk: Int,
    val minSdk: Int,
    val dataDir: String,
    val signature: String,
    val permissions: List<String>
)

package com.nordevik.tools

/**
 * ════════════════════════════════════════════════════════════════
 *  App 关于信息配置表
 * ════════════════════════════════════════════════════════════════
 *
 *  【如何替换占位内容】
 *  1. 替换图标  →  修改 ICON_URL
 *  2. 替换名称  →  修改 APP_NAME
 *  3. 替换简介  →  修改 INTRO（支持 \n 换行）
 *  4. 替换版本号 →  修改 VERSION
 */
object AppAboutInfo {

    /** 图标 */
    const val ICON_URL: String =
        "https://app.example/img/logo.jpg"

    /** 应用名称 */
    const val APP_NAME: String = "环域工具箱"

    /** 简介（支持多行，用 \n 换行） */
    const val INTRO: String = "环域工具箱是一个永久免费的工具箱\n开发者:示例开发者\nQQ号:10000000"

    /** 版本号 */
    const val VERSION: String = "1.0.0"
}

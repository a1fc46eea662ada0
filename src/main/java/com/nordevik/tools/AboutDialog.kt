/*
 * Shows the app's about dialog (icon, name, version and intro text) and decides whether it should
 * pop up on launch. Launch code can call shouldShowAboutOnLaunch first. The "今日不再弹" button calls
 * markAboutTodayNoShow, which stores today's date key. The check then compares the stored key with
 * the current one, so the suppression lasts only until the formatted date changes. Both functions
 * share one private preferences file and key.
 */
package com.nordevik.tools

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 关于弹窗：展示应用头像、名称、版本号与简介信息，提供"已阅读"按钮关闭弹窗。
 * 日更模式下额外提供"今日不再弹"按钮，当天内不再自动弹出。
 *
 * 持久化：使用独立的 SharedPreferences 文件记录"今日不再弹"的日期。
 */

private const val PREF_NAME = "app_about_pref"
/**
 * Holds the last date string the user suppressed the dialog for.
 */
private const val KEY_TODAY_NO = "today_no_show"

private fun todayKey(): String {
    // Formats the current moment in the device's default time zone and locale. Two calls either
    // side of local midnight give different keys, so a suppression expires at midnight rather than
    // after 24 hours.
    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
}

fun shouldShowAboutOnLaunch(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    // This is plain string equality, so any stored value other than today's key, including
    // yesterday's, makes the dialog show again.
    return prefs.getString(KEY_TODAY_NO, "") != todayKey()
}

/** "今日不再弹" 写入当天日期（yyyy-MM-dd）；跨天后再次自然会触发弹窗。 */
fun markAboutTodayNoShow(context: Context) {
    // apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
    // later check in the same process already sees today's key.
    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .edit().putString(KEY_TODAY_NO, todayKey()).apply()
}

/**
 * The dialog cannot be closed by tapping outside or pressing back, because onDismissRequest does
 * nothing. The caller must hide it inside onDismiss. isDaily only controls whether the second
 * button appears.
 */
@Composable
fun AboutDialog(isDaily: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val palette = currentPalette()
    // This is a when expression, so it must cover every AppTheme value; adding a theme means
    // adding a container colour here.
    val containerColor = when (ThemeManager.current) {
        AppTheme.MIUIX -> Color(0xFFFFFFFF)
        AppTheme.GOOGLE -> Color(0xFFF7F8FA)
    }
    val shape = RoundedCornerShape(24.dp)

    AlertDialog(
        onDismissRequest = { /* 弹窗不可被系统触屏关闭，必须通过按钮 */ },
        confirmButton = {
            TextButton(onClick = { onDismiss() }) {
                Text(
                    text = "已阅读",
                    color = palette.accentColor,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        // 日更逻辑下额外显示"今日不再弹"
        dismissButton = if (isDaily) {
            {
                // The date is saved before onDismiss runs, so it is stored even if the caller
                // removes the dialog from composition in that callback.
                TextButton(onClick = {
                    markAboutTodayNoShow(context)
                    onDismiss()
                }) {
                    Text("今日不再弹", color = palette.secondaryText)
                }
            }
        } else null,
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(8.dp))

                // 应用头像
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(palette.cardColor),
                    contentAlignment = Alignment.Center,
                ) {
                    val avatarUrl = AppAboutInfo.ICON_URL
                    // Only a URL beginning with "http" (which also matches "https") is loaded over
                    // the network. A blank or local value falls back to the info icon below.
                    if (avatarUrl.isNotBlank() && avatarUrl.startsWith("http")) {
                        AsyncImage(
                            model = avatarUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(18.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // The fallback icon is 40dp inside the 72dp tile, centred by the Box's
                        // contentAlignment.
                        Icon(
                            imageVector = Icons.Filled.Info,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = palette.accentColor,
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))

                // 应用名称
                Text(
                    text = AppAboutInfo.APP_NAME,
                    color = palette.primaryText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                // 版本号
                Text(
                    text = "v${AppAboutInfo.VERSION}",
                    color = palette.secondaryText,
                    fontSize = 13.sp,
                )

                Spacer(Modifier.height(16.dp))

                // 简介与开发者信息
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.cardColor)
                        .padding(14.dp),
                ) {
                    // The intro text sits on a card-coloured rounded panel with 14dp padding and
                    // wraps to the dialog width.
                    Text(
                        text = AppAboutInfo.INTRO,
                        color = palette.primaryText,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        },
        shape = shape,
        containerColor = containerColor,
    )
}

/*
 * Posts a high-priority alarm notification about a blocked app, and tapping it opens MainActivity
 * with the open_security extra. Each call first registers the channel on Android O and later, then
 * builds the tap intent and the notification. The package name's hash is used both as the
 * notification id and as the PendingIntent request code, so a new warning for the same package
 * replaces the earlier one along with its tap intent.
 */
package com.nordevik.tools.set

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.nordevik.tools.MainActivity

/**
 * 拦截警报：高优先级通知，点开进入安全模式。每个包一条通知，同一包的新警报替换旧的。
 */
object WarningNotifier {
    const val CHANNEL_ID = "security_warning_channel"

    fun fire(context: Context, appName: String, pkgName: String, reason: String, level: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Registering a channel that already exists is allowed, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "安全警报", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "拦截高危应用时的警报"
            }
            nm.createNotificationChannel(channel)
        }
        // A running MainActivity gets the extra through onNewIntent (it is singleTop).
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("open_security", true)
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP removes any
            // activities above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val id = pkgName.hashCode()
        // FLAG_UPDATE_CURRENT puts this call's extras into an earlier PendingIntent that has the
        // same request code; FLAG_IMMUTABLE stops other apps from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("【$level】$appName")
            .setContentText(reason)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$reason\n$pkgName"))
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
        nm.notify(id, notification)
    }
}

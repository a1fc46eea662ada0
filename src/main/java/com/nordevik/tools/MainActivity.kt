package com.nordevik.tools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat

class MainActivity : ComponentActivity() {
    /**
     * Process-wide flag; this class only sets it to true, never back to false.
     */
    companion object {
        /** 从通知跳转进来的全局标记 */
        var pendingOpenSecurity = false
    }

    /**
     * Registered at construction because registerForActivityResult must be called before the
     * activity is started.
     */
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 结果不影响功能 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Loads the saved theme before setContent so the first composition already uses it.
        ThemeManager.init(this)
        requestNotificationIfNeeded()
        // 普通启动时检查是否从安全中心通知点击而来
        if (intent?.getBooleanExtra("open_security", false) == true) {
            pendingOpenSecurity = true
        }
        setContent {
            MainScreen()
        }
    }

    /**
     * A running instance receives later intents here without onCreate, so the extra is checked
     * again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 收到新 Intent 时也能捕获安全中心通知点击
        if (intent.getBooleanExtra("open_security", false)) {
            pendingOpenSecurity = true
        }
    }

    /** Android 13+ 未授权时申请通知权限 */
    private fun requestNotificationIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

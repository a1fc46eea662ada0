package com.nordevik.tools.set

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * 守护服务：监控开启期间，SecurityService 的心跳过期时把它重新拉起；监控关闭后自行停止。
 */
class GuardService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    private val check = object : Runnable {
        override fun run() {
            val ctx = this@GuardService
            if (!SecurityService.isEnabled(ctx)) {
                stopSelf()
                return
            }
            // Starting a running SecurityService only delivers onStartCommand, which keeps its
            // active loop, so a false alarm costs nothing.
            if (System.currentTimeMillis() - SecurityService.getHeartbeat(ctx) > HEARTBEAT_STALE_MS) {
                try { SecurityService.start(ctx) } catch (e: Exception) {}
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    companion object {
        /** One monitor cycle is SCAN_INTERVAL_MS plus the scan; ten cycles without a beat is stale. */
        const val HEARTBEAT_STALE_MS = SecurityService.SCAN_INTERVAL_MS * 10
        const val CHECK_INTERVAL_MS = 5000L

        fun start(context: Context) {
            context.startService(Intent(context, GuardService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GuardService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated starts restart the one check loop instead of adding another.
        handler.removeCallbacks(check)
        handler.post(check)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

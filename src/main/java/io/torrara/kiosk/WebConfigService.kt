/*
 * Runs the kiosk's configuration web server on port 8080 inside a foreground service, which the
 * system restarts if it is killed. onCreate posts an ongoing notification that links to the
 * device's Wi-Fi address. It then starts the server, publishes it through the companion's running
 * field, and starts discovery, which it hands to the server. onDestroy stops discovery and the
 * server, and clears running only while it still points at this instance's server.
 */
package io.torrara.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import androidx.core.app.NotificationCompat

class WebConfigService : Service() {
    private var webServer: ConfigWebServer? = null
    private var discovery: DiscoveryService? = null

    companion object {
        /**
         * Volatile so that threads outside the service see the current server or null; it is set
         * only from inside the service.
         */
        @Volatile
        var running: ConfigWebServer? = null
            private set
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // This runs before the server starts, so the notification and its URL appear even when
        // startup fails.
        startForeground(1, createNotification())
        startWebServer()

        // Start network discovery
        discovery = DiscoveryService(this).also {
            it.start()
            // If startup failed, webServer is null, so discovery keeps running without being
            // attached to any server.
            webServer?.setDiscovery(it)
        }
    }

    override fun onDestroy() {
        discovery?.stop()
        webServer?.stop()
        // The identity check keeps a newer instance's server published if that server replaced
        // this one.
        if (running === webServer) running = null
        super.onDestroy()
    }

    private fun startWebServer() {
        try {
            webServer = ConfigWebServer(8080, this)
            webServer?.start(60000, false)
            running = webServer
            DeviceReport.prime()
            android.util.Log.d("WebConfigService", "Web server started on port 8080")
        } catch (e: Exception) {
            android.util.Log.e("WebConfigService", "Failed to start web server", e)
        }
    }

    private fun createNotification(): Notification {
        val channel = NotificationChannel("kiosk_service", "Kiosk Service", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Web configuration service"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)

        val ip = getIPAddress()
        val url = "http://$ip:8080"

        // Create intent to open URL in browser
        val browserIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
        val pendingBrowser = PendingIntent.getActivity(
            this,
            0,
            browserIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, "kiosk_service")
            .setContentTitle("🖥️ Kiosk Web Service Running")
            .setContentText("$url - Tap to open")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Web Control Panel: $url\nPort: 8080\nIP: $ip\n\nTap to open in browser")
            )
            .setContentIntent(pendingBrowser)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    private fun getIPAddress(): String {
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val ip = wm.connectionInfo.ipAddress
        // The int holds the address low byte first, so 0x0100A8C0 yields 192.168.0.1.
        return String.format("%d.%d.%d.%d", ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff)
    }
}

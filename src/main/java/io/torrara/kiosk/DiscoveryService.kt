/*
 * Announces the kiosk over DNS-SD as an HTTP service on port 8080, named by the stored "kiosk"
 * preference or "Kiosk". start registers and keeps the listener, and stop unregisters with that
 * listener and clears it. So stop before any start does nothing, and a rename needs stop then
 * start.
 */
package io.torrara.kiosk

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class DiscoveryService(private val context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var listener: NsdManager.RegistrationListener? = null

    fun start() {
        val info = NsdServiceInfo().apply {
            serviceName = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).getString("name", "Kiosk")
            serviceType = "_http._tcp"
            port = 8080
        }
        listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                android.util.Log.e("DiscoveryService", "Failed to register service: $errorCode")
            }
        }.also { nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, it) }
    }

    fun stop() {
        listener?.let { nsdManager.unregisterService(it) }
        listener = null
    }
}

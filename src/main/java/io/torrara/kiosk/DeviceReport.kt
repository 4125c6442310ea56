/*
 * Builds a text report of fixed device facts, cached on first use, plus uptime in whole seconds.
 */
package io.torrara.kiosk

import android.os.Build
import android.os.SystemClock

object DeviceReport {
    private val facts by lazy {
        "${Build.MANUFACTURER} ${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    }

    fun prime() {
        facts
    }

    fun text() = "$facts\nUptime: ${SystemClock.elapsedRealtime() / 1000} s"
}

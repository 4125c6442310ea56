package io.torrara.kiosk

import android.app.Notification.EXTRA_TEXT
import android.net.nsd.*
import java.net.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebConfigServiceTest {
    private val panel = URL("http://127.0.0.1:8080")

    private fun post(form: String) = (panel.openConnection() as HttpURLConnection).apply {
        doOutput = true
        outputStream.write(form.toByteArray())
    }

    /**
     * True while the shadow holds a registration listener for a service with this name and type.
     */
    private fun announced(name: String) = shadowOf(getApplication().getSystemService(NsdManager::class.java))
        .getRegistrationListener(NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp" }) != null

    @Test
    fun serviceRunsPanelAndDiscoveryUntilDestroyed() {
        val service = buildService(WebConfigService::class.java).create()
        val text = shadowOf(service.get()).lastForegroundNotification.extras[EXTRA_TEXT]
        assertEquals("http://0.0.0.0:8080 - Tap to open", "$text")
        assertTrue("robolectric\nAndroid 15 (SDK 35)\nUptime: 0 s</pre><form method=\"post\"><input name=\"name\" value=\"Kiosk\">" in panel.readText())
        assertTrue(WebConfigService.running != null && announced("Kiosk"))

        val shown = "value=\"A&quot;B\""
        // The body decodes to space, A, quote, B, space; trimmed, the name is A"B, and the page
        // shows the quote as &quot;.
        assertTrue(shown in post("name=+A%22B+").inputStream.reader().readText() && announced("A\"B"))
        assertEquals(400, post("name=+++").responseCode)
        assertTrue(shown in panel.readText())

        service.destroy()
        assertFalse(WebConfigService.running != null || announced("A\"B"))
        assertThrows(ConnectException::class.java) { panel.readText() }
    }
}

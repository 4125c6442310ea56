/*
 * Serves one page showing the device report and a name form; a POST saves the trimmed, non-blank
 * name to the "kiosk" preferences and restarts any attached discovery so it announces the new
 * name.
 */
package io.torrara.kiosk

import android.content.Context
import android.text.TextUtils
import fi.iki.elonen.NanoHTTPD

class ConfigWebServer(port: Int, private val context: Context) : NanoHTTPD(port) {
    private var discovery: DiscoveryService? = null

    fun setDiscovery(discovery: DiscoveryService) {
        this.discovery = discovery
    }

    override fun serve(session: IHTTPSession): Response {
        val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
        if (session.method == Method.POST) {
            session.parseBody(HashMap())
            val name = session.parameters["name"]?.firstOrNull()?.trim().orEmpty()
            if (name.isEmpty()) return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Name is empty")
            // commit writes synchronously, so the restarted DiscoveryService, which reads this
            // preference in start, already sees the new name.
            prefs.edit().putString("name", name).commit()
            discovery?.apply { stop(); start() }
        }
        // Encoded so a quote in the name cannot end the value attribute.
        val name = TextUtils.htmlEncode(prefs.getString("name", "Kiosk"))
        return newFixedLengthResponse(
            "<h1>Web Control Panel</h1><pre>${DeviceReport.text()}</pre>" +
                "<form method=\"post\"><input name=\"name\" value=\"$name\"></form>"
        )
    }
}

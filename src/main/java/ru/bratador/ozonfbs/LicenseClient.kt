package ru.bratador.ozonfbs

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Asks the licence server whether this product may assemble for a seller, and keeps the last answer
 * so that a temporary failure of the server can be decided from it.
 */
class LicenseClient(context: Context, private val product: String) {
    private val cache = context.getSharedPreferences("license_cache_v1", Context.MODE_PRIVATE)

    fun check(clientId: String, inn: String): LicenseState {
        val connection = (URL("${server()}/v1/license/check").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 30_000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            val body = JSONObject().put("product", product).put("client_id", clientId).put("inn", inn)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode != 200) throw IOException("Сервер доступа ответил HTTP ${connection.responseCode}.")
            val json = JSONObject(connection.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8))
            val state = LicenseState(json.getString("status"), json.getLong("expires_at"), System.currentTimeMillis())
            cache.edit().putString(key(clientId, inn), JSONObject()
                .put("status", state.status).put("expiresAt", state.expiresAt).put("checkedAt", state.checkedAt)
                .toString()).apply()
            return state
        } finally {
            connection.disconnect()
        }
    }

    fun cached(clientId: String, inn: String): LicenseState? = cache.getString(key(clientId, inn), null)?.let { text ->
        runCatching {
            val json = JSONObject(text)
            LicenseState(json.getString("status"), json.getLong("expiresAt"), json.getLong("checkedAt"))
        }.getOrNull()
    }

    /** With the server out of reach, only a known state that still permits assembly lets it go on. */
    fun permitsAfterTemporaryFailure(state: LicenseState?): Boolean = state?.permitsNewAssembly() == true

    /** The server's renewal page for this seller. */
    fun renewalUrl(clientId: String): String = "${server()}/renew?client_id=${URLEncoder.encode(clientId, "UTF-8")}"

    private fun server(): String = ServerSettings.licenseServer ?: throw IOException("Адрес сервера доступа не задан.")

    private fun key(clientId: String, inn: String) = "$product|$clientId|$inn"
}

package ru.bratador.ozonfbs

import android.content.Context

/** The API key of each Client ID, in app-private preferences that no other app can read. */
class SecureCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("ozon_credentials_v1", Context.MODE_PRIVATE)

    fun save(clientId: String, apiKey: String) {
        prefs.edit().putString(clientId, apiKey).apply()
    }

    fun read(clientId: String): String =
        prefs.getString(clientId, null) ?: error("API-Key для Client ID $clientId не найден. Добавьте кабинет заново.")

    fun remove(clientId: String) {
        prefs.edit().remove(clientId).apply()
    }
}

package ru.bratador.ozonfbs

import android.content.Context

/** Local usage counts, kept in the app's own preferences and never sent anywhere. */
class UsageCounters(context: Context) {
    private val prefs = context.getSharedPreferences("usage_v1", Context.MODE_PRIVATE)

    fun opened() = increment("opened")

    fun record(event: UsageEvent) = increment(event.name)

    private fun increment(key: String) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }
}

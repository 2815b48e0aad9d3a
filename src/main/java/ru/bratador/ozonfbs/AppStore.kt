package ru.bratador.ozonfbs

import org.json.JSONObject

/**
 * A missing key, JSON null, or an empty or blank value all give null.
 */
internal fun JSONObject.optionalText(key: String): String? {
    if (isNull(key)) return null
    val value = optString(key)
    return value.ifBlank { null }
}

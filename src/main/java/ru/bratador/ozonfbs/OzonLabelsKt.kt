package ru.bratador.ozonfbs

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal fun downloadPdf(fileUrl: String): ByteArray {
    return try {
        val url = URL(fileUrl)
        // Only https links with a host and no embedded credentials are fetched.
        if (url.protocol != "https" || url.userInfo != null || url.host.isNullOrBlank()) {
            error("Ozon вернул некорректную ссылку на этикетку.")
        }
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx answer fails the 200 check.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/pdf")
        }
        try {
            val code = connection.responseCode
            if (code != 200) error("Ссылка на этикетку Ozon вернула HTTP $code. Повторите скачивание.")
            val signature = "%PDF-".toByteArray()
            val bytes = connection.inputStream.use { it.readBytes() }
            // The body must start with "%PDF-" and be longer than those five bytes.
            if (bytes.size <= signature.size || signature.indices.any { bytes[it] != signature[it] }) {
                error("Ozon вернул повреждённый файл этикетки.")
            }
            bytes
        } finally { connection.disconnect() }
    } catch (e: IOException) {
        error("Не удалось скачать PDF этикетки Ozon. Проверьте интернет и повторите скачивание.")
    }
}

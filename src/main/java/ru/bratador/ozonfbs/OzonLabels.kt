/*
 * Gets Ozon package labels as PDF bytes. download posts the posting numbers to the create endpoint
 * and takes one task id. It then polls the get endpoint with that id until the state is completed,
 * and hands file_url to fetchPdf. By default fetchPdf is downloadPdf, which checks the link, the
 * HTTP status and the PDF signature. The post call, the fetcher and the wait between polls are all
 * injected. Every failure is raised through error() with a user-facing message.
 */
package ru.bratador.ozonfbs

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

// Загрузка PDF-этикеток Ozon по двухшаговому протоколу создания задания и опроса готовности.
class OzonLabels(
    private val post: (String, JSONObject) -> JSONObject,
    private val fetchPdf: (String) -> ByteArray = ::downloadPdf,
    private val waitForOzon: suspend () -> Unit = { delay(5_000) }
) {
    suspend fun download(postingNumbers: List<String>): ByteArray {
        require(postingNumbers.isNotEmpty()) { "Нет отправлений для печати этикеток." }
        val created = post(
            "/v3/posting/fbs/package-label/create",
            JSONObject().put("posting_numbers", JSONArray(postingNumbers))
        )
        // A response may wrap its content in result or return it bare, and both shapes are read
        // alike.
        val data = created.optJSONObject("result") ?: created
        val tasks = data.optJSONArray("tasks")
        // Only exactly one task can be polled by a single id, so zero tasks or several tasks fail
        // here.
        if (tasks == null || tasks.length() != 1) {
            error("Ozon не вернул единое задание. Попробуйте скачать этикетки по одному отправлению.")
        }
        val taskId = tasks.getJSONObject(0).optLong("task_id")
        // optLong gives 0 when task_id is missing, so this check also catches an absent id.
        if (taskId <= 0) error("Ozon не вернул номер задания для этикеток.")

        val request = JSONObject().put("task_id", taskId)
        // There are 13 attempts, and the wait runs only before attempts 1 to 12. With the default
        // 5-second delay that is 12 waits, about 60 seconds.
        repeat(13) { attempt ->
            if (attempt > 0) waitForOzon()
            var status = post("/v2/posting/fbs/package-label/get", request)
            status = status.optJSONObject("result") ?: status
            val stateObject = status.optJSONObject("status")
            // The state is read from status.code when status is an object, otherwise from a plain
            // status string.
            val state = stateObject?.optString("code") ?: status.optString("status")
            val error = status.opt("error")
            // Any non-null, non-empty error value fails the call, even when the state is not a
            // failure code.
            if (state in setOf("error", "failed", "cancelled") || (error != null && error != JSONObject.NULL && error != "")) {
                error("Ozon не смог сформировать этикетки. Проверьте отправление в Ozon Seller.")
            }
            if (state == "completed") {
                val unprinted = stateObject?.optJSONArray("unprinted_postings") ?: status.optJSONArray("unprinted_postings")
                // The value -1 means no count was reported. For example, if 3 postings were
                // requested and 2 were printed, the call fails.
                val printedCount = stateObject?.optInt("printed_postings_count", -1) ?: -1
                if ((unprinted?.length() ?: 0) != 0 || (printedCount != -1 && printedCount < postingNumbers.size)) {
                    error("Ozon сформировал не все этикетки. Подождите минуту и повторите скачивание.")
                }
                return fetchPdf(status.optString("file_url"))
            }
        }
        // This is reached only when none of the 13 polls reported completed.
        error("Ozon ещё формирует этикетки. Повторите скачивание через минуту.")
    }
}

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
            // Redirects are not followed, so a 3xx response fails the check for 200 below.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/pdf")
        }
        try {
            val code = connection.responseCode
            if (code != 200) error("Ссылка на этикетку Ozon вернула HTTP $code. Повторите скачивание.")
            val signature = "%PDF-".toByteArray()
            val bytes = connection.inputStream.use { it.readBytes() }
            // The body must start with %PDF- and be longer than that signature.
            if (bytes.size <= signature.size || signature.indices.any { bytes[it] != signature[it] }) {
                error("Ozon вернул повреждённый файл этикетки.")
            }
            bytes
        } finally { connection.disconnect() }
    } catch (e: IOException) {
        error("Не удалось скачать PDF этикетки Ozon. Проверьте интернет и повторите скачивание.")
    }
}

/*
 * Downloads label bytes with the matched seller's saved credentials and writes them to a new PDF
 * in the app's labels folder, named after the posting number.
 */
package ru.bratador.ozonfbs

import android.app.Application
import java.io.File

internal class DownloadLabelPdf(
    private val match: OrderMatch,
    private val store: AppStore,
    private val numbers: List<String>,
) {
    suspend fun run(): File {
        val api = OzonFulfillmentApi(match.seller.clientId, store.credentials.read(match.seller.clientId))
        val bytes = api.label(numbers)
        val directory = File(store.getApplication<Application>().filesDir, "labels").apply { mkdirs() }
        return File(
            directory,
            "Этикетка-${match.posting.postingNumber.replace('/', '-')}-${System.currentTimeMillis()}.pdf",
        ).also { it.writeBytes(bytes) }
    }
}

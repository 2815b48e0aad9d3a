/*
 * Downloads label bytes for the given numbers with the seller's saved credentials and writes them
 * to a new PDF in the app's labels folder.
 */
package ru.bratador.ozonfbs

import android.app.Application
import java.io.File

internal class DownloadLabelFile(
    private val sellerId: String,
    private val store: AppStore,
    private val numbers: List<String>,
    private val displayNumber: String,
) {
    suspend fun run(): File {
        val api = OzonFulfillmentApi(sellerId, store.credentials.read(sellerId))
        val bytes = api.label(numbers)
        val directory = File(store.getApplication<Application>().filesDir, "labels").apply { mkdirs() }
        // '/' becomes '-' so the display number stays a single file name.
        return File(directory, "Этикетка-${displayNumber.replace('/', '-')}-${System.currentTimeMillis()}.pdf").also { it.writeBytes(bytes) }
    }
}

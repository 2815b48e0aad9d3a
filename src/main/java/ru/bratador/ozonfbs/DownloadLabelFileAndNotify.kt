/*
 * Downloads a label file on the IO dispatcher; in either outcome it clears the store's fulfilling
 * id, then passes the file to onSaved and then onReady, or records an error message.
 */
package ru.bratador.ozonfbs

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadLabelFileAndNotify(
    sellerId: String,
    store: AppStore,
    numbers: List<String>,
    displayNumber: String,
    onSaved: (File) -> Unit,
    onReady: (File) -> Unit
) {
    val outcome = runCatching {
        withContext(Dispatchers.IO) {
            DownloadLabelFile(sellerId, store, numbers, displayNumber).run()
        }
    }

    outcome.onSuccess { labelFile ->
        store.fulfillingId = null
        onSaved(labelFile)
        onReady(labelFile)
    }.onFailure { exception ->
        store.fulfillingId = null
        // Cancellation is rethrown rather than shown as a message.
        if (exception is CancellationException) throw exception
        store.message = exception.message ?: "Не удалось получить этикетку."
    }
}

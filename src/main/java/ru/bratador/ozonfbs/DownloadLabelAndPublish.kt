/*
 * Downloads a label PDF on the IO dispatcher, saves its path on the draft, publishes the draft and
 * passes the file to onReady. On error it sets the store message instead.
 */
package ru.bratador.ozonfbs

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadLabelAndPublish(
    private val match: OrderMatch,
    private val store: AppStore,
    private val numbers: List<String>,
    private val draft: AssemblyDraft,
    private val onReady: (File) -> Unit,
) {
    suspend fun run() {
        runCatching { withContext(Dispatchers.IO) { DownloadLabelPdf(match, store, numbers).run() } }
            .onSuccess { file ->
                draft.labelPath = file.absolutePath
                draft.ozonPhase = "Этикетка готова"
                store.publishDraft(match, draft)
                store.fulfillingId = null
                onReady(file)
            }
            .onFailure { error ->
                store.fulfillingId = null
                // fulfillingId is cleared above before this check, so it is reset even when
                // cancellation is rethrown.
                if (error is CancellationException) throw error
                store.message =
                    error.message ?: "Не удалось получить этикетку."
            }
    }
}

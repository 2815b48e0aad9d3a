/*
 * Card body for an order match, showing the posting number, the seller name and a button that asks
 * the store for the existing label.
 */
package ru.bratador.ozonfbs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import java.io.File

class MatchCardContent(
    private val match: OrderMatch,
    private val store: AppStore,
    private val onLabel: (File) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(match.posting.postingNumber, fontWeight = FontWeight.Bold)
        Text(match.seller.name, color = Color.Gray)
        // Disabled while store.fulfillingId is non-null; a click calls downloadExistingLabel with
        // this match and the onLabel callback for the resulting file.
        Button(
            onClick = { store.downloadExistingLabel(match, onLabel) },
            modifier = Modifier.fillMaxWidth(),
            enabled = store.fulfillingId == null,
        ) { Text("  Получить этикетку") }
    }
}

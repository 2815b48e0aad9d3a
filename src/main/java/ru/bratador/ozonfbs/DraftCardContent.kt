/*
 * Card body for a completed assembly draft, showing the result posting numbers, the seller name
 * and a button to fetch its label again.
 */
package ru.bratador.ozonfbs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import java.io.File

class DraftCardContent(
    private val draft: AssemblyDraft,
    private val store: AppStore,
    private val onLabel: (File) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Shows the result posting numbers joined with commas when present, else the draft's own
        // posting number; for example, [A, B] shows "A, B".
        Text(draft.resultPostingNumbers?.joinToString() ?: draft.postingNumber, fontWeight = FontWeight.Bold)
        Text(store.sellerName(draft.sellerId), color = Color.Gray)
        // Like the match card, the button stays locked while store.fulfillingId is set.
        Button(
            onClick = { store.downloadCompletedLabel(draft, onLabel) },
            modifier = Modifier.fillMaxWidth(),
            enabled = store.fulfillingId == null,
        ) {
            Icon(Icons.Default.Print, contentDescription = null)
            // In demo mode the button is relabelled to open a sample label.
            Text(if (store.isDemo) "  Открыть образец этикетки" else "  Получить этикетку снова")
        }
    }
}

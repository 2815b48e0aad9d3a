/*
 * Renders one home-screen list row for the draft at a given index, showing its posting number and
 * marking-code count.
 */
package ru.bratador.ozonfbs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text

class HomeScreenItemContent(private val items: List<AssemblyDraft>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val draft = items[index]
        CardBlock {
            Text(draft.postingNumber, fontWeight = FontWeight.Bold)
            // Counts codes across all products of the draft; for example, two products with 3 and
            // 2 codes show 5.
            val totalCodes = draft.products.values.sumOf { it.dataMatrixCodes.size }
            Text(
                "КИЗ: $totalCodes · " + "причина: дистанционная продажа",
                color = Color(0xFFC45A00),
            )
        }
    }
}

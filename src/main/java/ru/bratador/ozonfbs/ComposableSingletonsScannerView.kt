/*
 * Two more fixed Russian labels, for applying a code and closing, as stateless RowScope
 * composables.
 */
package ru.bratador.ozonfbs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ApplyCodeLabel() {
    Text(text = "Применить код")
}

@Composable
internal fun RowScope.CloseLabel() {
    Text(text = "Закрыть")
}

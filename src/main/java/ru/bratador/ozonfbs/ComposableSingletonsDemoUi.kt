/*
 * Composable button labels, each a single Text showing a fixed Russian phrase. They are declared
 * as RowScope extensions, so they can only be called inside row-scoped content slots such as a
 * button's. They take no parameters and keep no state.
 */
package ru.bratador.ozonfbs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TryWithoutApiKeyLabel() {
    Text(text = "Попробовать без API-ключа")
}

@Composable
internal fun RowScope.ConnectOwnStoreOutlinedLabel() {
    Text(text = "Подключить свой магазин")
}

@Composable
internal fun RowScope.RestartLabel() {
    Text(text = "Начать заново")
}

@Composable
internal fun RowScope.ConnectStoreTextLabel() {
    Text(text = "Подключить магазин")
}

@Composable
internal fun RowScope.PassSampleToPrintLabel() {
    Text(text = "Передать образец в приложение печати")
}

@Composable
internal fun RowScope.ReturnToTasksLabel() {
    Text(text = "Вернуться к заданиям")
}

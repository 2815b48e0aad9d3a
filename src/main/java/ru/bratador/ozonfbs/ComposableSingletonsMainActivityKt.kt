/*
 * Holds the fixed text, icon and layout pieces of the app's Compose screens as single lambda
 * instances, each stored in a field of one object. None of these lambdas takes parameters or reads
 * state. Callers can therefore pass the same instance to a button body, dialog title or list item
 * instead of building a new lambda on every recomposition. Each lambda's receiver type matches the
 * slot it fills: RowScope for button content, LazyItemScope for lazy-list items, ColumnScope for
 * column content, and no receiver for plain slots. Two fields delegate to the app composables
 * OzonFBSApp and ReadOnlyCard, and the rest emit Text, Icon, Row and Column elements with literal
 * strings.
 */
package ru.bratador.ozonfbs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * No lambda body uses its receiver, and UnusedReceiverParameter covers that; the receivers exist
 * only so each value matches the type of the slot it fills.
 */
@Suppress("UnusedReceiverParameter", "FunctionName")
object ComposableSingletonsMainActivityKt {
    @JvmField
    val lambda_ozon_fbs_app: @Composable () -> Unit = {
        OzonFBSApp()
    }
    /**
     * Has no receiver, so it fits plain slots such as a dialog title.
     */
    @JvmField
    val lambda_connection_title: @Composable () -> Unit = {
        Text(text = "Подключение Ozon")
    }
    /**
     * Holds the same text as lambda_ok_text, but as a separate instance, so changing one wording
     * leaves the other as it is.
     */
    @JvmField
    val lambda_ok_button_text: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }
    @JvmField
    val lambda_single_barcode_text: @Composable () -> Unit = {
        Text(text = "Один штрихкод у нескольких товаров")
    }
    /**
     * Renders nothing, for places where a composable slot must be supplied but should stay empty.
     */
    @JvmField
    val lambda_empty: @Composable () -> Unit = {

    }
    @JvmField
    val lambda_cancel_text: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
    @JvmField
    val lambda_renew_text: @Composable RowScope.() -> Unit = {
        Text(text = "Перейти к продлению")
    }
    @JvmField
    val lambda_close_text: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }
    @JvmField
    val lambda_ok_text: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }
    @JvmField
    val lambda_action_failed_text: @Composable () -> Unit = {
        Text(text = "Не удалось выполнить действие")
    }
    /**
     * A LazyItemScope receiver lets these lambdas be passed directly as the content of a lazy-list
     * item.
     */
    @JvmField
    val lambda_app_title: @Composable LazyItemScope.() -> Unit = {
        Text(text = "FBS Сборщик", fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
    @JvmField
    val lambda_read_only_card: @Composable LazyItemScope.() -> Unit = {
        ReadOnlyCard()
    }
    @JvmField
    val lambda_cabinets_title: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Кабинеты", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The two leading spaces in the label open a gap after the icon, because the Row content has
     * no spacer.
     */
    @JvmField
    val lambda_add_cabinet_button: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.AddCircle, contentDescription = null)
        Text(text = "  Добавить кабинет")
    }
    @JvmField
    val lambda_export_text: @Composable RowScope.() -> Unit = {
        Text(text = "Экспортировать сохранённые КИЗ")
    }
    /**
     * Shown in gray, it tells the user that fetching the PDF leaves already assembled shipments
     * unchanged.
     */
    @JvmField
    val lambda_already_assembled_text: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Это уже собранные отправления. Получение PDF не меняет заказ.", color = Color.Gray)
    }
    @JvmField
    val lambda_get_label_button: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Print, contentDescription = null)
        Text(text = "  Получить этикетку")
    }
    @JvmField
    val lambda_find_shipment_title: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Найти отправление", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Has no receiver, so it fits a text field's label or placeholder slot.
     */
    @JvmField
    val lambda_search_hint: @Composable () -> Unit = {
        Text(text = "Штрихкод, артикул, SKU или № отправления")
    }
    @JvmField
    val lambda_scan_product_button: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null)
        Text(text = "  Сканировать товар")
    }
    @JvmField
    val lambda_reset_search_text: @Composable RowScope.() -> Unit = {
        Text(text = "Сбросить поиск")
    }
    /**
     * The version and build number are literal text, not read from package data, so they must be
     * edited by hand when they change.
     */
    @JvmField
    val lambda_version_text: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Android · версия 0.6.3 · сборка 12", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
    /**
     * Unlike the add, print and scan buttons, the label has no leading spaces, so the text sits
     * right against the arrow.
     */
    @JvmField
    val lambda_back_button: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
        Text(text = "Назад")
    }
    @JvmField
    val lambda_scan_data_matrix_text: @Composable RowScope.() -> Unit = {
        Text(text = "Сканировать DataMatrix")
    }
    @JvmField
    val lambda_insert_training_barcode_text: @Composable RowScope.() -> Unit = {
        Text(text = "Подставить учебный штрихкод")
    }
    @JvmField
    val lambda_check_wrong_size_text: @Composable RowScope.() -> Unit = {
        Text(text = "Проверить ошибочный размер")
    }
    @JvmField
    val lambda_insert_training_kiz_text: @Composable RowScope.() -> Unit = {
        Text(text = "Подставить учебный КИЗ")
    }
    @JvmField
    val lambda_local_assembly_title: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Локальная сборка", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    @JvmField
    val lambda_scan_unit_button: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null)
        Text(text = "  Сканировать единицу товара")
    }
    /**
     * Red marks this as the destructive action that discards the locally assembled state.
     */
    @JvmField
    val lambda_clear_assembly_text: @Composable RowScope.() -> Unit = {
        Text(text = "Очистить локальную сборку", color = Color.Red)
    }
    @JvmField
    val lambda_assemble_confirm_text: @Composable () -> Unit = {
        Text(text = "Собрать заказ в Ozon?")
    }
    @JvmField
    val lambda_assemble_button_text: @Composable RowScope.() -> Unit = {
        Text(text = "Собрать в Ozon")
    }
    @JvmField
    val lambda_cancel_dialog_text: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
    /**
     * Builds a badge row with an icon beside a two-line text block. A ColumnScope receiver lets it
     * serve as the body of a Column-based container such as a card.
     */
    @JvmField
    val lambda_secure_search_row: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The icon's description is null because the heading beside it carries the meaning for
            // screen readers.
            Icon(
                imageVector = Icons.Default.VerifiedUser,
                contentDescription = null,
                tint = OzonBlue
            )
            // Top and Start are Column's default arrangement and alignment, so the heading sits
            // plainly above the note that the order is not changed until separately confirmed.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = "Безопасный поиск", color = OzonBlue, fontWeight = FontWeight.SemiBold)
                Text(text = "До отдельного подтверждения заказ не изменяется.")
            }
        }
    }
    /**
     * This is the one icon here with a content description, because it stands alone without text
     * and a screen reader needs a label for it.
     */
    @JvmField
    val lambda_delete_icon: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "Удалить", tint = Color.Red)
    }
    @JvmField
    val lambda_extend_access_text: @Composable RowScope.() -> Unit = {
        Text(text = "Продлить доступ")
    }
    @JvmField
    val lambda_new_cabinet_text: @Composable () -> Unit = {
        Text(text = "Новый кабинет")
    }
    /**
     * Client ID and API-Key are the two credential labels used when adding a cabinet.
     */
    @JvmField
    val lambda_client_id_label: @Composable () -> Unit = {
        Text(text = "Client ID")
    }
    @JvmField
    val lambda_api_key_label: @Composable () -> Unit = {
        Text(text = "API-Key")
    }
    @JvmField
    val lambda_new_cabinet_close_text: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }
    /**
     * Holds the same content as lambda_back_button, kept as its own instance for the label screen.
     */
    @JvmField
    val lambda_label_back_button: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
        Text(text = "Назад")
    }
    /**
     * These two choices send the label PDF either to printing through the app or to saved files.
     */
    @JvmField
    val lambda_print_via_app_text: @Composable RowScope.() -> Unit = {
        Text(text = "Распечатать через приложение")
    }
    @JvmField
    val lambda_save_pdf_text: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить PDF в файлы")
    }
}

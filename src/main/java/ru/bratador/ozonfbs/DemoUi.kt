/*
 * Three composable screens for a demo mode that runs on practice orders. DemoWelcome is a
 * full-screen entry point. DemoBanner is a strip shown while the demo runs. DemoPngPreview shows a
 * sample label image read from a file. None of them keeps state except the remembered bitmap.
 * Every button only invokes a caller-supplied lambda, so navigation, reset and sharing are decided
 * by the caller.
 */
package ru.bratador.ozonfbs

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/** Экраны демо-режима на учебных заказах. */
@Composable
fun DemoWelcome(
    title: String,
    enabled: Boolean,
    onTry: () -> Unit,
    onConnect: () -> Unit,
) {
    // fillMaxSize on the Surface and again on the Column lets Arrangement.Center place the content
    // in the middle of the full screen height.
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            Text("Сначала попробуйте сборку на учебных заказах. Ключ и камера не нужны.")
            Spacer(Modifier.height(24.dp))
            // A single enabled flag gates both buttons, so the caller can block both choices at
            // once.
            Button(onTry, Modifier.fillMaxWidth(), enabled = enabled) { Text("Собрать учебный заказ") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onConnect, Modifier.fillMaxWidth(), enabled = enabled) {
                Text("Подключить магазин")
            }
            Spacer(Modifier.height(16.dp))
            Text("14 бесплатных дней начнутся после подключения магазина.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The banner uses statusBarsPadding, so it expects to sit at the top edge of the screen.
 */
@Composable
fun DemoBanner(completed: Boolean, onReset: () -> Unit, onConnect: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Демонстрация — учебные данные", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // The completion line appears only when completed is true. The reset and connect
            // buttons stay visible in both states.
            if (completed) {
                Text("Готово! Подключите магазин — начнутся 14 бесплатных дней.", style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onReset) { Text("Ещё") }
                TextButton(onConnect) { Text("Подключить") }
            }
        }
    }
}

/**
 * The file is read on the composition thread, so any decoding cost is paid during composition.
 */
@Composable
fun DemoPngPreview(file: File, onBack: () -> Unit, onShare: () -> Unit) {
    // Keying remember on the absolute path means the file is decoded again only when a different
    // path is passed, not on every recomposition.
    val bitmap = remember(file.absolutePath) { BitmapFactory.decodeFile(file.absolutePath) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Образец этикетки", style = MaterialTheme.typography.headlineSmall)
        // weight(1f) gives the image all the height the title and buttons leave free, which keeps
        // both buttons on screen.
        Image(
            bitmap = bitmap!!.asImageBitmap(),
            contentDescription = "ОБРАЗЕЦ — не для отгрузки",
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
        // Share is handed to the caller, and this screen does not use the file for it.
        Button(onShare, Modifier.fillMaxWidth()) { Text("Отправить в Ozon") }
        TextButton(onBack) { Text("Назад") }
    }
}

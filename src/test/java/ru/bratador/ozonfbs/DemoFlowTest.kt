/*
 * Walks the demo assembly through the UI: it opens a training order, scans with the training
 * buttons, runs the local checks and assembles, then checks the sample label files and the share
 * intent. Each test starts with a fresh Application and a MainActivity launched by
 * createAndroidComposeRule, so the demo begins at the welcome screen. The tests also fix the order
 * the flow demands: the training check must come before assembly, and the units and required marks
 * must be complete before a sample label appears.
 */
package ru.bratador.ozonfbs

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoFlowTest {
    @get:Rule(order = 0) val fresh = FreshApplicationRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * It asserts the message is shown before the click, so a missing or different dialog fails
     * here and not on the click.
     */
    private fun dismiss(message: String) {
        rule.onNodeWithText(message).assertExists()
        rule.click("Понятно")
    }

    @Test
    fun trainingOrderFromScanToSampleLabel() {
        rule.click("Собрать учебный заказ")
        rule.click("DEMO-1001-1")
        // The wrong-size button is pressed before any real scan, and the dialog it raises must be
        // dismissed before the training codes are substituted.
        rule.click("Проверить ошибочный размер")
        dismiss("\u042d\u0442\u043e\u0442 \u0448\u0442\u0440\u0438\u0445\u043a\u043e\u0434 \u043d\u0435 \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0441\u044f \u043a \u0442\u043e\u0432\u0430\u0440\u0430\u043c \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f.")
        rule.click("Подставить учебный штрихкод")
        rule.click("Подставить учебный КИЗ")
        rule.click("Учебная проверка заказа")
        rule.click("Проверить учебные КИЗ")
        rule.show("Учебные КИЗ проверены локально · это не проверка в Ozon").assertExists()
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        // Polls for up to the default 20 s for the sample label screen instead of asserting at
        // once.
        rule.waitForText("Образец этикетки")

        // The sample label is written under filesDir/labels as both PNG and PDF, and each file
        // name carries the posting number.
        val png = BitmapFactory.decodeFile(File(rule.activity.filesDir, "labels/sample-DEMO-1001-1.png").path)
        assertEquals(Color.BLACK, png.getPixel(700, 40))
        val pdf = File(rule.activity.filesDir, "labels/sample-DEMO-1001-1.pdf").readText(Charsets.ISO_8859_1)
        // The PDF is read as ISO-8859-1, so every byte maps to one char. It must start with a PDF
        // header, have a 164 by 113 page box and embed an image.
        assertTrue(pdf.startsWith("%PDF-") && "/MediaBox [0 0 164 113]" in pdf && "/Subtype /Image" in pdf)
        rule.click("Отправить в Ozon")
        // Отправить в Ozon starts a chooser; the real ACTION_SEND intent is its EXTRA_INTENT. That
        // intent must grant read permission on the stream URI.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The PDF is shared as a content URI under the app's .files authority, not as a file path.
        assertEquals("content://ru.bratador.ozonfbs.files/labels/sample-DEMO-1001-1.pdf", uri.toString())

        rule.click("Назад")
        // Back on the list, the finished order is gone, the next one is shown and the banner
        // invites the user to connect a shop.
        rule.show("Готово! Подключите магазин — начнутся 14 бесплатных дней.").assertExists()
        rule.show("DEMO-1002-1").assertExists()
        assertTrue(rule.onAllNodesWithText("DEMO-1001-1").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun assemblyWaitsForTheCheckAndEveryUnit() {
        rule.click("Собрать учебный заказ")
        rule.click("DEMO-1003-1")
        rule.click("Подставить учебный штрихкод")
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        dismiss("Сначала выполните учебную проверку заказа.")
        rule.click("Учебная проверка заказа")
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        dismiss("Не все товары и обязательные КИЗ считаны. Подставьте недостающий учебный код.")
        rule.click("Подставить учебный КИЗ")
        dismiss("\u0412\u0441\u0435 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0443\u0447\u0435\u0431\u043d\u044b\u0435 \u041a\u0418\u0417 \u0443\u0436\u0435 \u0441\u0447\u0438\u0442\u0430\u043d\u044b.")
        rule.click("Подставить учебный штрихкод")
        // The unit counter reads 2 of 2 here, and the next substituted barcode raises a dialog.
        // Only after that does assembly reach the sample label.
        rule.show("Единицы: 2 из 2").assertExists()
        rule.click("Подставить учебный штрихкод")
        dismiss("\u0412\u0441\u0435 \u0435\u0434\u0438\u043d\u0438\u0446\u044b \u0442\u043e\u0432\u0430\u0440\u0430 \u0443\u0436\u0435 \u0441\u0447\u0438\u0442\u0430\u043d\u044b.")
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        rule.waitForText("Образец этикетки")
    }

    @Test
    fun resetBringsTheOrdersBackAndConnectLeavesTheDemo() {
        rule.click("Собрать учебный заказ")
        rule.click("DEMO-1004-1")
        rule.click("Подставить учебный штрихкод")
        rule.click("Учебная проверка заказа")
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        rule.waitForText("Образец этикетки")
        rule.click("Назад")
        rule.click("Ещё")
        listOf("DEMO-1001-1", "DEMO-1002-1", "DEMO-1003-1", "DEMO-1004-1", "DEMO-1005-1").forEach { rule.show(it).assertExists() }
        // A substring match on Готово! catches any form of the banner, so none may remain after
        // the reset.
        assertTrue(rule.onAllNodesWithText("Готово!", substring = true).fetchSemanticsNodes().isEmpty())

        rule.click("Подключить")
        rule.onNodeWithText("Подключение Ozon").assertExists()
        assertTrue(rule.onAllNodesWithText("Демонстрация — учебные данные").fetchSemanticsNodes().isEmpty())
        rule.click("Попробовать без API-ключа")
        rule.show("Демонстрация — учебные данные").assertExists()
    }
}

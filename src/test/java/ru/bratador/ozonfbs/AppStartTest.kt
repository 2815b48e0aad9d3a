/*
 * Starts MainActivity through ActivityScenario and checks the welcome screen, the demo mode and a
 * failure dialog by their visible texts. FreshApplicationRule runs first, so the static ViewModel
 * and FileProvider caches are cleared before any activity starts. The empty compose rule launches
 * nothing itself; it finds nodes in whichever activity the test launches with ActivityScenario.
 */
package ru.bratador.ozonfbs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 clears the static caches before the order-1 compose rule is set up.
     */
    @get:Rule(order = 0) val fresh = FreshApplicationRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * These are the demo's posting numbers; the first launch and the relaunch must both list all
     * five.
     */
    private val trainingOrders = listOf("DEMO-1001-1", "DEMO-1002-1", "DEMO-1003-1", "DEMO-1004-1", "DEMO-1005-1")

    @Test
    fun demoStartShowsTheBannerAndTrainingOrdersAndSurvivesARestart() {
        val first = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Сначала попробуйте сборку на учебных заказах. Ключ и камера не нужны.").assertExists()
        rule.click("Собрать учебный заказ")
        rule.onNodeWithText("Демонстрация — учебные данные").assertExists()
        trainingOrders.forEach { rule.show(it).assertExists() }
        // recreate() rebuilds the same activity in place, and the demo banner must still be shown
        // afterwards.
        first.recreate()
        rule.onNodeWithText("Демонстрация — учебные данные").assertExists()
        first.close()

        // A new activity gets a new AppStore, which reads the saved mode back.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Демонстрация — учебные данные").assertExists()
            trainingOrders.forEach { rule.show(it).assertExists() }
        }
    }

    @Test
    fun aFailureShowsItsDialogUntilUnderstood() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A Client ID with a letter is refused before any network call.
            rule.connect(clientId = "55500a")
            rule.onNodeWithText("Не удалось выполнить действие").assertExists()
            rule.onNodeWithText("Введите числовой Client ID и API-Key.").assertExists()
            rule.click("Понятно")
            // Once Понятно is pressed, no node with the dialog title may remain, so the list of
            // matching semantics nodes must be empty.
            assertTrue(rule.onAllNodesWithText("Не удалось выполнить действие").fetchSemanticsNodes().isEmpty())
        }
    }
}

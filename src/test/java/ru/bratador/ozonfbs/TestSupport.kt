package ru.bratador.ozonfbs

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/** Scrolls the screen's list to the text (when it has one) and returns its node. */
fun ComposeTestRule.show(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitForIdle()
    val shown = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() &&
        runCatching { onNodeWithText(text, substring).assertIsDisplayed() }.isSuccess
    if (!shown) onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring))
    return onNodeWithText(text, substring)
}

fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    show(text, substring).performClick()
    waitForIdle()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Robolectric makes a new Application for each test, but lifecycle's AndroidViewModelFactory keeps
 * the first one in a static field, so AppStore would read the previous test's files: forget it
 * before the activity starts (order it before the compose rule).
 */
class FreshApplicationRule : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

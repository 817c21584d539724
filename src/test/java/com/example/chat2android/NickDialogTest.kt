/*
 * Tests the first-run nickname dialog: a blank name cannot be confirmed, a ticked name is stored,
 * an unticked one is not, and dismissing the dialog keeps the guest nick the server gave.
 */
package com.example.chat2android

import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NickDialogTest : AppTest() {
    /**
     * Matches the text field inside the dialog only, not the sidebar's nick card.
     */
    private val dialogField = hasSetTextAction() and hasAnyAncestor(isDialog())

    @Test fun firstRunConfirmsAndRemembersNick() {
        launch(nick = null)
        waitFor(dialogField)
        // Spaces alone leave the confirm button disabled.
        rule.onNode(dialogField).performTextInput("   ")
        rule.onNodeWithText("进入聊天").assertIsNotEnabled()
        rule.onNode(dialogField).performTextReplacement("Alice")
        rule.onNodeWithText("进入聊天").performClick()
        waitGone(isDialog())
        waitFor("你已改名为：Alice")
        waitFor(chip("Alice"))
        rule.waitUntil(5000) { runBlocking { LocalStore(ctx).getNick() } == "Alice" }
    }

    @Test fun untickedNickIsNotKeptAndSkipClosesTheDialog() {
        launch(nick = null)
        waitFor(dialogField)
        rule.onNode(dialogField).performTextInput("Zed")
        // The remember box starts ticked, so this click unticks it.
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("进入聊天").performClick()
        waitFor(chip("Zed"))
        // An unticked nick leaves an empty string in the store, and the next launch shows the
        // dialog again.
        assertEquals("", runBlocking { LocalStore(ctx).getNick() })

        restart()
        waitFor(dialogField)
        rule.onNodeWithText("退出").performClick()
        waitGone(isDialog())
        // Dismissed without a nick, the user keeps the server's "Guest-" name.
        waitFor(hasText("Guest-", substring = true) and hasClickAction())
    }
}

package com.example.chat2android

import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Test

class NickDialogTest : AppTest() {
    private val field = hasSetTextAction() and hasAnyAncestor(isDialog())

    @Test fun firstRunConfirmsAndRemembersNick() {
        launch(nick = null)
        waitFor(field)
        rule.onNodeWithText("进入聊天").assertIsNotEnabled()
        rule.onNode(field).performTextInput("Alice")
        rule.onNodeWithText("进入聊天").performClick()
        rule.waitUntil(5000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("你已改名为：Alice", substring = true).assertExists()
        rule.waitUntil(5000) { runBlocking { LocalStore(ctx).getNick() } == "Alice" }
    }
}

package com.example.chat2android

import androidx.compose.ui.test.*
import org.json.JSONObject
import org.junit.Test

class PublicChatTest : AppTest() {
    @Test fun sentAndIncomingPublicMessagesShowInThePublicThread() {
        launch(nick = "Alice")
        waitFor(hasText("Alice") and hasClickAction() and !hasSetTextAction())
        rule.onNode(hasSetTextAction() and hasText("输入消息", substring = true)).performTextInput("hello all")
        rule.onNodeWithText("发送 / Send").performClick()
        waitFor(hasText("hello all") and !hasSetTextAction())
        rule.onNodeWithText("Alice · ", substring = true, useUnmergedTree = true).assertExists()

        val bob = Peer()
        bob.send(JSONObject().put("type", "set_nick").put("nick", "Bob"))
        bob.send(JSONObject().put("type", "chat").put("kind", "text").put("text", "hi from bob").put("to", JSONObject.NULL))
        waitFor("hi from bob")
        rule.onNodeWithText("Bob · ", substring = true, useUnmergedTree = true).assertExists()
    }
}

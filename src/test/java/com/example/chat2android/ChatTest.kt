/*
 * Drives messaging end to end: public sends and receives, private threads with a second user,
 * message search, hiding system notices and clearing a thread. Checks go through both the screen
 * and the stored history.
 */
package com.example.chat2android

import androidx.compose.ui.test.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatTest : AppTest() {
    @Test fun publicMessagesGoOutAndComeInButBlankIsNotSent() {
        launch()
        waitFor(chip("Alice"))
        // A message of only spaces must go nowhere; the stored-history check below finds just
        // "hello all".
        send("   ")
        send("hello all")
        // Excluding nodes that accept text matches the message in the list, not the input field.
        waitFor(hasText("hello all") and !hasSetTextAction())
        // The sent message is shown with a line that starts with the sender's nick and " · ".
        rule.onNodeWithText("Alice · ", substring = true).assertExists()
        // System notices are left out because the app also stores its own notices, such as the
        // rename.
        rule.waitUntil(5000) { stored().filterNot { it.isSystem }.map { it.text } == listOf("hello all") }

        val bob = Peer("Bob")
        bob.send(JSONObject().put("type", "chat").put("kind", "text").put("text", "hi from bob").put("to", JSONObject.NULL))
        waitFor("hi from bob")
        rule.onNodeWithText("Bob · ", substring = true).assertExists()
    }

    @Test fun directMessagesGoToThePeerAndListEachPeersLastMessage() {
        val bob = Peer("Bob")
        launch()
        waitFor(chip("Bob"))
        // Tapping a peer's chip opens a private thread with that peer, titled with the generic
        // private title.
        rule.onNode(chip("Bob")).performClick()
        waitFor("💬 私聊")
        send("hi bob")
        val got = bob.next("chat")
        assertEquals("hi bob", got.getString("text"))
        // The outgoing chat addresses Bob by his server-given id.
        assertEquals(bob.self.getString("id"), got.getString("to"))
        waitFor(hasText("hi bob") and !hasSetTextAction())
        // After the first private message, the sidebar lists the thread under the peer's nick.
        waitFor("💬 Bob")

        val me = got.getJSONObject("from").getString("id")
        bob.send(JSONObject().put("type", "chat").put("kind", "image").put("url", "/files/x.jpg").put("to", me))
        // An image as the last private message shows the image label as its preview.
        waitFor("📷 图片")

        bob.ws.close(1000, null)
        waitGone(chip("Bob"))
        send("still there?")
        // With Bob gone, the server answers with a not_online error, and the app stores it as a
        // system message starting with "not_online: ".
        rule.waitUntil(10_000) { stored().any { it.isSystem && it.text!!.startsWith("not_online: ") } }
    }

    @Test fun messageSearchFiltersThePublicThreadAndClosingClearsIt() {
        launch()
        waitFor(chip("Alice"))
        send("apples")
        send("pears")
        waitFor(hasText("pears") and !hasSetTextAction())
        rule.onNodeWithContentDescription("search").performClick()
        // An upper-case query still finds "apples", because search is case-insensitive.
        field("搜索 / Search").performTextInput("APP")
        waitGone(hasText("pears"))
        rule.onNodeWithText("apples").assertExists()
        // Tapping the search icon again closes the search and clears the query, so every message
        // shows again.
        rule.onNodeWithContentDescription("search").performClick()
        waitFor(hasText("pears"))
    }

    @Test fun systemMessagesHideAndShow() {
        launch()
        waitFor("改名为 Alice")
        rule.onNodeWithContentDescription("view").performClick()
        waitGone(hasText("改名为 Alice", substring = true))
        rule.onNodeWithContentDescription("view").performClick()
        waitFor("改名为 Alice")
    }

    @Test fun clearingTheThreadAsksFirstAndKeepsOnlyTheNotice() {
        launch()
        waitFor(chip("Alice"))
        send("to be cleared")
        waitFor(hasText("to be cleared") and !hasSetTextAction())
        rule.onNodeWithContentDescription("delete").performClick()
        // Cancelling the confirmation must leave the thread untouched.
        rule.onNodeWithText("Cancel / 取消").performClick()
        rule.onNodeWithText("to be cleared").assertExists()
        rule.onNodeWithContentDescription("delete").performClick()
        rule.onNodeWithText("OK / 清除").performClick()
        waitGone(hasText("to be cleared"))
        rule.onNodeWithText("已清空当前会话记录。", substring = true).assertExists()
        // After clearing, the store holds only the clearing notice.
        rule.waitUntil(5000) { stored().map { it.text } == listOf("已清空当前会话记录。") }
    }
}

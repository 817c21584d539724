/*
 * Tests the sidebar: renaming through the nick card, the online and thread search fields,
 * reconnecting when the screen is recreated, and the sync button, including its error text while
 * the server is down.
 */
package com.example.chat2android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.ChatServer

class SidebarTest : AppTest() {
    /**
     * A field holding "Alice" outside any dialog; rule.onNode only builds the finder, so the node
     * is looked up when it is used.
     */
    private val nickCard = rule.onNode(hasSetTextAction() and hasText("Alice") and !hasAnyAncestor(isDialog()))

    @Test fun nickCardRenamesAndKeepsTheNickWhenTicked() {
        launch()
        waitFor(chip("Alice"))
        nickCard.performTextReplacement(" ")
        // A blank nick disables the use button.
        rule.onNodeWithText("使用").assertIsNotEnabled()
        // After the replacement the field holds " ", so it is found by that text instead.
        rule.onNode(hasSetTextAction() and hasText(" ")).performTextReplacement("Carol")
        rule.onNodeWithText("使用").performClick()
        waitFor("你已改名为：Carol")
        waitFor(chip("Carol"))
        rule.waitUntil(5000) { runBlocking { LocalStore(ctx).getNick() } == "Carol" }
    }

    @Test fun threadAndOnlineSearchFilterTheirLists() {
        Peer("Bob")
        launch()
        waitFor(chip("Bob"))
        field("Search online").performTextInput("bo")
        // Online search is case-insensitive: "bo" hides Alice and keeps Bob.
        waitGone(chip("Alice"))
        rule.onNode(chip("Bob")).assertExists()

        rule.onNodeWithText("欢迎加入").assertExists()
        field("Search threads").performTextInput("nothing like this")
        // A query that is in no title or preview removes even the public thread.
        rule.waitUntil(5000) { rule.onAllNodesWithText("欢迎加入").fetchSemanticsNodes().isEmpty() }
        field("Search threads").performTextReplacement("欢迎")
        waitFor("欢迎加入")
    }

    @Test fun aRecreatedScreenClosesItsOldSocket() {
        launch()
        waitFor(chip("Alice"))
        val bob = Peer()
        // Recreation must close the old socket, so Bob sees a leave, a join and the rename of the
        // new connection; these are sorted because the two sockets race.
        scenario!!.recreate()
        val actions = List(3) { bob.next("presence").getString("action") }
        assertEquals(listOf("join", "leave", "rename"), actions.sorted())
    }

    @Test fun syncReconnectsAndShowsTheErrorWhenTheServerIsGone() {
        launch()
        waitFor(chip("Alice"))
        val bob = Peer()
        rule.onNodeWithText("同步在线用户").performClick()
        // The old socket leaves and a new one joins and sends the nick again (the two sockets race).
        val actions = List(3) { bob.next("presence").getString("action") }
        assertEquals(listOf("join", "leave", "rename"), actions.sorted())
        waitFor(chip("Alice"))
        // No progress bar should remain once the sync has finished.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertCountEquals(0)

        server!!.close()
        waitFor("连接断开，正在重连…")
        rule.onNodeWithText("同步在线用户").performClick()
        waitFor("同步失败：连接断开，正在重连…")

        // A fresh server on the same port lets the next sync reconnect, and the error text goes
        // away.
        server = ChatServer().start()
        rule.onNodeWithText("同步在线用户").performClick()
        waitFor(chip("Alice"))
        waitGone(hasText("同步失败", substring = true))
    }
}

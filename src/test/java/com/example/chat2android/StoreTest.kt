/*
 * Checks what the local store carries across launches: saved history and a saved nick on start
 * without the dialog, and after a restart the message history, the hide-system-notices flag and
 * the nick.
 */
package com.example.chat2android

import androidx.compose.ui.test.*
import org.junit.Test

class StoreTest : AppTest() {
    @Test fun startLoadsHistoryAndSendsTheSavedNick() {
        launch(nick = "Dora") {
            // The positional arguments are the id, the time, the sender's id and the sender's
            // nick.
            saveMessages(listOf(ChatMsg("m1", 0L, "u9", "Eve", text = "saved hello")))
        }
        waitFor("saved hello")
        waitFor(chip("Dora"))
        // A saved nick means no nickname dialog is shown.
        rule.onAllNodes(isDialog()).assertCountEquals(0)
    }

    @Test fun historyHideFlagAndNickSurviveARestart() {
        launch()
        waitFor(chip("Alice"))
        send("kept message")
        waitFor(hasText("kept message") and !hasSetTextAction())
        rule.onNodeWithContentDescription("view").performClick()
        waitGone(hasText("改名为 Alice", substring = true))
        rule.waitUntil(5000) { stored().any { it.text == "kept message" } }

        restart()
        waitFor(chip("Alice"))
        rule.onNodeWithText("kept message").assertExists()
        // The hide flag survives the restart, so the rename notices stay hidden.
        rule.onAllNodes(hasText("改名为", substring = true)).assertCountEquals(0)
        rule.onAllNodes(isDialog()).assertCountEquals(0)
    }
}

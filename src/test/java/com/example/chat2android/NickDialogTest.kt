package com.example.chat2android

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NickDialogTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun firstRunConfirmsAndRemembersNick() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        runBlocking { ctx.ds.edit { it.clear() } }
        ActivityScenario.launch(MainActivity::class.java)
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        rule.waitUntil(5000) { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("进入聊天").assertIsNotEnabled()
        rule.onNode(field).performTextInput("Alice")
        rule.onNodeWithText("进入聊天").performClick()
        rule.waitUntil(5000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("你已改名为：Alice", substring = true).assertExists()
        rule.waitUntil(5000) { runBlocking { LocalStore(ctx).getNick() } == "Alice" }
    }
}

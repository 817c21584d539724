/*
 * Test base for the app. launch wipes the DataStore, seeds it with a nick and any extra setup, and
 * then starts MainActivity. The helpers wait up to 10 s for semantics nodes, type into fields and
 * send, and read back the stored history. Each test object starts a ChatServer in a field
 * initialiser, and stop closes it together with the activity. restart relaunches the activity
 * against the same store and server, which lets tests check what survives. Peer is a second
 * WebSocket user whose incoming events queue up for next(type).
 */
package com.example.chat2android

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ChatServer

/**
 * Runs the real MainActivity against the chat server's stand-in, on a store set up beforehand, on
 * a tablet-sized screen (the layout puts a 320dp sidebar beside the chat).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h700dp-land")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server starts while the test object is built, before launch, so the app can connect at
     * once. The field is a var so that a test can close the server and put a new one in.
     */
    var server: ChatServer? = ChatServer().start()
    var scenario: ActivityScenario<MainActivity>? = null

    fun launch(nick: String? = "Alice", setup: suspend LocalStore.() -> Unit = {}) {
        runBlocking {
            // Clearing first leaves only what this launch writes. A null nick leaves none saved,
            // and the app then asks for one in a dialog.
            ctx.ds.edit { it.clear() }
            LocalStore(ctx).apply { nick?.let { setNick(it) }; setup() }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun restart() {
        // The store is not touched here, so history, flags and nick saved by the first run are
        // what the new activity loads.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * waitUntil throws once 10 s pass without a matching node, which fails the test.
     */
    fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    fun waitGone(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /** A user's chip in the sidebar's online row. */
    fun chip(nick: String) = hasText(nick) and hasClickAction() and !hasSetTextAction()

    /** The text field labelled (or with the placeholder) [label]. */
    fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** Types [text] into the chat's input row and taps send. */
    fun send(text: String) {
        field("输入消息").performTextInput(text)
        rule.onNode(hasText("发送 / Send") and hasClickAction()).performClick()
    }

    /** The stored history, once the main looper has run what the app posted to it. */
    fun stored() = rule.waitForIdle().let { runBlocking { LocalStore(ctx).loadMessages() } }

    @After fun stop() {
        scenario?.close()
        server?.close()
    }

    /** A second user: a plain WebSocket client of the stand-in, renamed to [nick] when given. */
    class Peer(nick: String? = null) : WebSocketListener() {
        private val events = LinkedBlockingQueue<JSONObject>()
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url("wss://chat2.example/ws").build(), this)
        /**
         * This initialiser runs after events and ws are set and blocks until the server's hello
         * arrives; its self object carries this peer's id and nick.
         */
        val self: JSONObject = next("hello").getJSONObject("self")

        init {
            // The rename goes out only after hello was read, so self still holds the server-given
            // nick.
            nick?.let { send(JSONObject().put("type", "set_nick").put("nick", it)) }
        }

        /**
         * This runs on OkHttp's socket thread; the blocking queue hands each event to the test
         * thread.
         */
        override fun onMessage(webSocket: WebSocket, text: String) { events.add(JSONObject(text)) }

        fun send(obj: JSONObject) = ws.send(obj.toString())

        /**
         * Events of other types are dropped while searching, so a later call cannot see them. The
         * call throws when no event arrives for 10 s.
         */
        fun next(type: String): JSONObject {
            while (true) {
                val e = events.poll(10, TimeUnit.SECONDS) ?: error("no $type event")
                if (e.optString("type") == type) return e
            }
        }
    }
}

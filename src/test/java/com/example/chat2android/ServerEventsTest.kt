/*
 * Checks that server events reach the screen: answering pings, a peer's join, rename and leave
 * notices with the online row, and the reconnect message when the server goes away.
 */
package com.example.chat2android

import androidx.compose.ui.test.*
import org.json.JSONObject
import org.junit.Test

class ServerEventsTest : AppTest() {
    @Test fun presenceOnlinePingAndALostConnectionReachTheScreen() {
        launch()
        waitFor(chip("Alice"))
        // The app must answer the server's ping with a pong.
        rule.waitUntil(5000) { server!!.pongs.get() > 0 }

        val bob = Peer()
        val guest = bob.self.getString("nick")
        waitFor("$guest 进入了聊天室。")
        bob.send(JSONObject().put("type", "set_nick").put("nick", "Bob"))
        waitFor("$guest 改名为 Bob。")
        waitFor(chip("Bob"))
        bob.ws.close(1000, null)
        waitFor("Bob 离开了聊天室。")
        waitGone(chip("Bob"))

        server!!.close()
        // Shutting the server down makes the app show its reconnecting notice.
        waitFor("连接断开，正在重连…")
    }
}

package com.example.chat2android

import java.util.UUID

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class WsClient(private val host: String) {
    private val client = OkHttpClient()
    private var ws: WebSocket? = null

    /**
     * Called from OkHttp's listener thread, not from the thread that called connect.
     */
    var onEvent: ((JSONObject) -> Unit)? = null

    fun connect() {
        // A second connect (sync) closes the old socket first, so its events don't arrive twice.
        ws?.close(1000, null)
        val req = Request.Builder().url("wss://$host/ws").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON objects are dropped without notice.
                runCatching { JSONObject(text) }.getOrNull()?.let { onEvent?.invoke(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The synthetic type "sys_local" lets the handler show the dropped connection the
                // same way it shows other events.
                onEvent?.invoke(JSONObject().put("type", "sys_local").put("text", "连接断开，正在重连…"))
            }
        })
    }

    /** Closes the socket for good: its later events reach no handler. */
    fun close() {
        onEvent = null
        ws?.close(1000, null)
    }

    fun send(obj: JSONObject) {
        ws?.send(obj.toString())
    }

    fun pong() = send(JSONObject().put("type", "pong"))

    fun setNick(nick: String) = send(JSONObject().put("type", "set_nick").put("nick", nick))

    /**
     * A null recipient is sent as an explicit JSON null, because org.json's put with a Kotlin null
     * would remove the "to" key instead.
     */
    fun typing(to: String?) = send(JSONObject().put("type", "typing").put("to", to ?: JSONObject.NULL))

    fun sendText(text: String, to: String?) = send(
        JSONObject()
            .put("type", "chat")
            .put("kind", "text")
            .put("text", text)
            .put("to", to ?: JSONObject.NULL)
    )

    fun sendImage(url: String, expiresAt: Long, to: String?) = send(
        JSONObject()
            .put("type", "chat")
            .put("kind", "image")
            .put("url", url)
            .put("expiresAt", expiresAt)
            .put("to", to ?: JSONObject.NULL)
    )

    companion object {
        // Random UUID string, usable as a locally generated id. nowMs gives epoch milliseconds.
        fun newId(): String = UUID.randomUUID().toString()
        fun nowMs(): Long = System.currentTimeMillis()
    }
}

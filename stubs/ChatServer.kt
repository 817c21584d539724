// The chat server's stand-in: the real server can't be had here. Written from what WsClient,
// AppState.handleWs and UploadRepo send and expect: WebSocket /ws (JSON text frames), POST /upload
// (multipart part "image") and GET /files/<name>, over TLS on 127.0.0.1:443 with a certificate for
// chat2.example and chat-server.example made when it starts. okhttp's mockwebserver does the
// protocol work. The run's -Djdk.net.hosts.file (stubs/hosts) points both names at this machine;
// start() makes the JVM trust the certificate.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ChatServer : AutoCloseable {
    class User(val id: String, var nick: String)

    val server = MockWebServer()
    private val users = LinkedHashMap<WebSocket, User>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val ids = AtomicInteger()
    val pongs = AtomicInteger()

    fun start(port: Int = 443): ChatServer {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate()).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path == "/ws" -> MockResponse().withWebSocketUpgrade(Connection())
                    path == "/upload" && request.method == "POST" -> upload(request)
                    path.startsWith("/files/") -> files[path.removePrefix("/files/")]
                        ?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) }
                        ?: MockResponse().setResponseCode(404)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() = server.shutdown()

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        var bytes: ByteArray? = null
        if (boundary != null) MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val bodyBytes = part.body.readByteArray()
                if (part.headers["Content-Disposition"].orEmpty().contains("name=\"image\"")) bytes = bodyBytes
            }
        }
        val data = bytes ?: return MockResponse().setResponseCode(400).setBody("""{"ok":false,"error":"no image"}""")
        val name = UUID.randomUUID().toString() + ".jpg"
        files[name] = data
        val expiresAt = System.currentTimeMillis() + 24 * 3600 * 1000L
        return MockResponse().setBody(JSONObject().put("ok", true).put("url", "/files/$name").put("expiresAt", expiresAt).toString())
    }

    private fun json(user: User) = JSONObject().put("id", user.id).put("nick", user.nick)
    private fun event(type: String) = JSONObject().put("type", type)
    private fun onlineList() = JSONArray(users.values.map { json(it) })
    private fun broadcast(obj: JSONObject) = users.keys.forEach { it.send(obj.toString()) }

    /** One client's connection. */
    private inner class Connection : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(users) {
            val n = ids.incrementAndGet()
            val me = User("u$n", "Guest-$n")
            val others = users.keys.toList()
            users[webSocket] = me
            webSocket.send(event("hello").put("self", json(me)).put("online", onlineList()).toString())
            others.forEach { it.send(event("presence").put("action", "join").put("user", json(me)).toString()) }
            broadcast(event("online").put("online", onlineList()))
            webSocket.send(event("ping").toString())
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(users) {
            val me = users[webSocket] ?: return
            val obj = JSONObject(text)
            when (obj.optString("type")) {
                "set_nick" -> {
                    val from = me.nick
                    me.nick = obj.optString("nick").trim().ifEmpty { from }
                    broadcast(event("presence").put("action", "rename").put("user", json(me)).put("from", from))
                    broadcast(event("online").put("online", onlineList()))
                }
                "chat" -> chat(webSocket, me, obj)
                "pong" -> pongs.incrementAndGet()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)
    }

    private fun chat(webSocket: WebSocket, me: User, obj: JSONObject) {
        val to = if (obj.isNull("to")) null else obj.optString("to")
        val out = event("chat").put("id", UUID.randomUUID().toString()).put("t", System.currentTimeMillis())
            .put("from", json(me)).put("kind", obj.optString("kind", "text")).put("to", to ?: JSONObject.NULL)
        for (key in listOf("text", "url", "expiresAt")) if (obj.has(key)) out.put(key, obj.get(key))
        if (to == null) return broadcast(out)
        val peer = users.entries.firstOrNull { it.value.id == to }?.key
        if (peer == null) {
            webSocket.send(event("error").put("code", "not_online").put("message", "用户 $to 不在线").toString())
            return
        }
        peer.send(out.toString())
        if (peer != webSocket) webSocket.send(out.toString())
    }

    private fun leave(webSocket: WebSocket): Unit = synchronized(users) {
        val me = users.remove(webSocket) ?: return
        broadcast(event("presence").put("action", "leave").put("user", json(me)))
        broadcast(event("online").put("online", onlineList()))
    }

    companion object {
        /**
         * One certificate per JVM (kept in a system property, so every Robolectric sandbox shares
         * it), written to a trust store that the JVM's default trust manager reads.
         */
        fun certificate(): HeldCertificate = synchronized(System.getProperties()) {
            System.getProperty("chat2.stub.pem")?.let { return HeldCertificate.decode(it) }
            val cert = HeldCertificate.Builder()
                .addSubjectAlternativeName("chat2.example")
                .addSubjectAlternativeName("chat-server.example")
                .build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("chat2", cert.certificate) }
            val file = File.createTempFile("chat2-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("chat2.stub.pem", cert.certificatePem() + cert.privateKeyPkcs8Pem())
            cert
        }
    }
}

/*
 * Keeps the chat screen's state in one MutableStateFlow of UiState and turns user actions and
 * server JSON events into new copies of it. Socket events reach handleWs through the callback that
 * attachWs installs, and handleWs updates the connection, online list and messages. Every change
 * to the message list keeps only the last 2000 entries and goes to persistMessages, which writes
 * to LocalStore in call order. A thread id is either "public" or "dm:" plus a peer id; a null
 * recipient id stands for the public room.
 */
package com.example.chat2android

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppState(
  private val ctx: Context,
  private val local: LocalStore,
  private val ws: WsClient,
  private val upload: UploadRepo,
) {
  /**
   * SupervisorJob keeps one failed child, such as a failed background save, from cancelling the
   * scope and every later launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Taken only by persistMessages, so message writes run one at a time.
   */
  private val persistLock = Mutex()

  val ui = MutableStateFlow(UiState())

  suspend fun init() {
    val msgs = local.loadMessages()
    val nick = local.getNick()
    val saved = local.loadSavedMap()
    val hideSystem = local.getHideSystem()
    // Messages that arrived while loading stay after the stored ones. When there were any, the
    // joined list is saved again, since their own save wrote over the stored history.
    ui.update { it.copy(messages = (msgs + it.messages).takeLast(2000), preferredNick = nick, hideSystemMsgs = hideSystem, savedImages = saved) }
    if (ui.value.messages != msgs) persistMessages()

    if (nick.isBlank()) {
      ui.update { it.copy(showNickPrompt = true) }
    } else {
      ws.setNick(nick)
    }
  }

  fun attachWs() {
    // Each event gets its own coroutine on the main dispatcher, so all state changes happen on the
    // main thread.
    ws.onEvent = { obj -> scope.launch { handleWs(obj) } }
  }

  fun setUploading(v: Boolean) { ui.update { it.copy(uploading = v) } }

  /**
   * Re-syncs the online peers: reconnects (closing the old socket) and sends the current nick
   * again. The server's hello ends the sync; a lost connection ends it with errorText.
   */
  fun sync() {
    ui.update { it.copy(scanning = true, scanPhase = "正在重新连接…", scanDone = 0, scanTotal = 2, errorText = null) }
    ws.connect()
    // The nick is looked up in the online list by our own id, so none is sent when selfUser is
    // null or missing from that list.
    val me = ui.value.selfUser?.id
    ui.value.online.firstOrNull { it.id == me }?.nick?.let { ws.setNick(it) }
    ui.update { it.copy(scanPhase = "等待在线列表…", scanDone = 1) }
  }

  fun setTab(tab: String) { ui.update { it.copy(tab = tab) } }
  fun selectThread(id: String) { ui.update { it.copy(selectedThread = id) } }

  fun setThreadSearch(s: String) { ui.update { it.copy(threadSearch = s) } }
  fun setOnlineSearch(s: String) { ui.update { it.copy(onlineSearch = s) } }

  fun toggleMsgSearch() {
    ui.update {
      if (it.showMsgSearch) it.copy(showMsgSearch = false, msgSearch = "")
      else it.copy(showMsgSearch = true)
    }
  }

  fun setMsgSearch(s: String) { ui.update { it.copy(msgSearch = s) } }

  fun updateNickDraft(s: String) { ui.update { it.copy(nickDraft = s) } }
  fun updateRememberNick(b: Boolean) { ui.update { it.copy(rememberNick = b) } }

  fun setHideSystemMsgs(v: Boolean) {
    ui.update { it.copy(hideSystemMsgs = v) }
    // The preference is written on IO without waiting, while the UI shows the new value at once.
    scope.launch(Dispatchers.IO) { local.setHideSystem(v) }
  }

  fun toggleHideSystemMsgs() { setHideSystemMsgs(!ui.value.hideSystemMsgs) }

  fun clearCurrentThread() {
    val thread = ui.value.selectedThread
    val myId = ui.value.selfUser?.id
    val newMsgs = ui.value.messages.filterNot { m -> messageBelongsToThread(m, thread, myId) }
    ui.update { it.copy(messages = newMsgs) }
    persistMessages()
    addLocalSystem("已清空当前会话记录。", thread)
  }

  /**
   * For "public", a message matches when it has no recipient. For "dm:b" with my id "a", a message
   * from a to b gives other = b, and one from b to a gives other = fromId = b. Both match, while
   * public messages never do.
   */
  private fun messageBelongsToThread(m: ChatMsg, threadId: String, myId: String?): Boolean {
    if (threadId == "public") return m.toId == null
    val target = threadId.removePrefix("dm:")
    if (m.toId == null) return false
    val other = if (m.fromId == myId || m.isSystem) m.toId else m.fromId
    return other == target
  }

  fun setNickNow(nick: String, remember: Boolean) {
    val n = nick.trim()
    // A blank or whitespace-only nick is ignored, and the prompt stays open.
    if (n.isEmpty()) return

    // preferredNick changes only when remember is set, so an unremembered rename is not shown as
    // the stored nick.
    ui.update { it.copy(showNickPrompt = false, nickDraft = "", preferredNick = if (remember) n else it.preferredNick) }

    if (remember) {
      scope.launch(Dispatchers.IO) { local.setNick(n) }
    }

    ws.setNick(n)
    addLocalSystem("你已改名为：$n", "public")
  }

  fun confirmNick() = setNickNow(ui.value.nickDraft, ui.value.rememberNick)

  fun skipNickPrompt() {
    ui.update { it.copy(showNickPrompt = false) }
  }

  fun sendText(text: String) {
    val t = text.trim()
    if (t.isEmpty()) return
    ws.sendText(t, threadTo(ui.value.selectedThread))
  }

  suspend fun uploadAndSendImage(bytes: ByteArray) {
    // If the upload throws, nothing is sent, no message is added, and the exception reaches the
    // caller.
    val (url, expiresAt) = withContext(Dispatchers.IO) { upload.uploadImage(bytes) }
    ws.sendImage(url, expiresAt, threadTo(ui.value.selectedThread))
    addLocalSystem("✅ 图片已成功上传！可点开查看，或用右下角「下载」保存到相册分享。", ui.value.selectedThread)
  }

  suspend fun saveImageToChat(msg: ChatMsg) {
    val url = msg.url ?: return
    val bytes = withContext(Dispatchers.IO) { upload.downloadBytes(url) }
    val uri = withContext(Dispatchers.IO) { local.saveImageToChat(msg.id, bytes) }
    // A fresh map is built so the flow gets a new value, and the same map is then persisted.
    val copy = ui.value.savedImages.toMutableMap()
    copy[msg.id] = uri
    ui.update { it.copy(savedImages = copy) }
    withContext(Dispatchers.IO) { local.saveSavedMap(copy) }
  }

  private fun addLocalSystem(text: String, threadId: String) {
    // The system message carries the peer as its recipient, and isSystem makes
    // messageBelongsToThread read toId, so it falls into that DM thread.
    val toId = if (threadId == "public") null else threadId.removePrefix("dm:")
    val m = ChatMsg(
      id = WsClient.newId(),
      t = WsClient.nowMs(),
      fromId = "system",
      fromNick = "系统",
      toId = toId,
      kind = "text",
      text = text,
      url = null,
      isSystem = true,
    )
    ui.update { it.copy(messages = (it.messages + m).takeLast(2000)) }
    persistMessages()
  }

  private fun persistMessages() {
    val list = ui.value.messages
    // The list is captured before launching, so the background write saves the messages as they
    // were at this call, not any later state. Writes take the lock in call order (it is fair, and
    // taken before the first dispatch), so an older list never overwrites a newer one.
    scope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { persistLock.withLock { local.saveMessages(list) } }
  }

  private suspend fun handleWs(obj: JSONObject) {
    when (obj.optString("type")) {
      "hello" -> {
        val self = obj.getJSONObject("self").let { SelfUser(it.getString("id"), it.getString("nick")) }
        val arr = obj.optJSONArray("online") ?: JSONArray()
        val online = parseOnline(arr)
        // Receiving hello is what ends a running sync, by clearing scanning.
        ui.update { it.copy(connected = true, selfUser = self, online = online, scanning = false) }
      }

      "online" -> {
        val arr = obj.optJSONArray("online") ?: JSONArray()
        ui.update { it.copy(online = parseOnline(arr)) }
      }

      "presence" -> {
        val action = obj.optString("action")
        val u = obj.optJSONObject("user")
        // "Guest" is used only when the user object is absent. A missing nick key gives
        // optString's empty string.
        val nick = u?.optString("nick") ?: "Guest"
        val text = when (action) {
          "join" -> "$nick 进入了聊天室。"
          "leave" -> "$nick 离开了聊天室。"
          "rename" -> "${obj.optString("from")} 改名为 $nick。"
          else -> ""
        }
        // Unknown actions give empty text, and no message is added.
        if (text.isNotBlank()) addLocalSystem(text, "public")
      }

      "chat" -> {
        val m = ChatMsg(
          id = obj.optString("id", WsClient.newId()),
          t = obj.optLong("t", WsClient.nowMs()),
          kind = obj.optString("kind", "text"),
          fromId = obj.optJSONObject("from")?.optString("id") ?: "?",
          fromNick = obj.optJSONObject("from")?.optString("nick") ?: "?",
          toId = if (obj.isNull("to")) null else obj.optString("to", null),
          text = obj.optString("text", null),
          url = obj.optString("url", null),
          isSystem = false,
        )
        ui.update { it.copy(messages = (it.messages + m).takeLast(2000)) }
        persistMessages()
      }

      "sys_local" -> {
        addLocalSystem(obj.optString("text"), "public")
        // errorText is set only while a sync is running. At other times the text only appears as a
        // system message.
        ui.update { if (it.scanning) it.copy(scanning = false, errorText = "同步失败：${obj.optString("text")}") else it }
      }
      "error" -> addLocalSystem("${obj.optString("code")}: ${obj.optString("message")}", "public")
      "ping" -> ws.pong()
    }
  }

  private fun parseOnline(arr: JSONArray): List<OnlineUser> {
    val out = mutableListOf<OnlineUser>()
    for (i in 0 until arr.length()) {
      // Entries that are not JSON objects are skipped instead of failing the whole list.
      val u = arr.optJSONObject(i) ?: continue
      out.add(OnlineUser(u.optString("id"), u.optString("nick")))
    }
    return out
  }

  /**
   * Uses the same mapping as addLocalSystem, so "dm:x" sends to x and "public" sends with no
   * recipient.
   */
  private fun threadTo(threadId: String): String? =
    if (threadId == "public") null else threadId.removePrefix("dm:")
}

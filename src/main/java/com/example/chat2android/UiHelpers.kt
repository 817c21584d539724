package com.example.chat2android

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own: the caller owns the draft text and the checkbox flag and gets every
 * edit through the two callbacks, untrimmed.
 */
@Composable
private fun NickPromptDialogContent(
  nickDraft: String,
  onDraftChange: (String) -> Unit,
  rememberNick: Boolean,
  onRememberChange: (Boolean) -> Unit
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    OutlinedTextField(
      value = nickDraft,
      onValueChange = onDraftChange,
      label = { Text("昵称") },
      singleLine = true
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
      Checkbox(checked = rememberNick, onCheckedChange = onRememberChange)
      Text("保存该昵称，下次自动使用", color = Color.Gray, fontSize = 12.sp)
    }
    Text("提示：昵称仅用于显示，不需要登录。", color = Color.Gray, fontSize = 12.sp)
  }
}

/**
 * onConfirm gets no argument, so the caller must read the draft from its own state.
 */
@Composable
private fun NickPromptConfirmButton(
  onConfirm: () -> Unit,
  nickDraft: String
) {
  // A draft of only spaces counts as empty, so it cannot be confirmed.
  Button(
    onClick = onConfirm,
    enabled = nickDraft.trim().isNotEmpty()
  ) { Text("确定") }
}

@Composable
private fun NickPromptDismissButton(onDismiss: () -> Unit) {
  TextButton(onClick = onDismiss) { Text("取消") }
}

// Colours of the sidebar's sync card: progress bar and error text.
val Primary = Color(0xFF1E63D6)
val Danger = Color(0xFFC62828)

// 用 java.util 格式化时间
fun fmtTime(ms: Long): String {
  // Each call builds its own formatter, since SimpleDateFormat must not be shared across threads;
  // the output follows the device's time zone.
  val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
  return sdf.format(Date(ms))
}

/**
 * Every id other than "public" gets the same generic title, whatever peer it names; for example,
 * "dm:u2" gives "💬 私聊".
 */
fun threadTitle(threadId: String): String {
  return when {
    threadId == "public" -> "🌍 公共群聊"
    else -> "💬 私聊"
  }
}

// 会话列表构建：群聊页为公共群聊，私聊页为每个对端的最后一条私聊（去重）
fun buildThreads(ui: UiState): List<ThreadItem> {
  // The query is trimmed and lower-cased once and matched case-insensitively at the end, so " Bob
  // " finds "💬 Bob".
  val q = ui.threadSearch.trim().lowercase()
  // lastTime is 0 when no public message exists yet.
  val pub = ThreadItem(
    id = "public",
    title = "🌍 公共群聊",
    lastTime = ui.messages.lastOrNull { it.toId == null }?.t ?: 0L,
    lastPreview = "欢迎加入"
  )

  // On any tab other than "dm", the result is just this public entry, filtered by the query.
  val list = mutableListOf(pub)

  // 私聊：从消息里推导每个 peer 的最后一条
  if (ui.tab == "dm") {
    val myId = ui.selfUser?.id
    // Each peer keeps its first-seen position, but its value is overwritten by every later
    // message, so it ends as that peer's last message in list order.
    val peers = LinkedHashMap<String, ChatMsg>() // threadId -> last
    for (m in ui.messages) {
      if (m.toId == null) continue
      val peer = if (m.fromId == myId || m.isSystem) m.toId else m.fromId
      // 记录 peer 最后消息
      peers[("dm:" + peer)] = m
    }
    // Clearing drops the public entry, so the DM tab lists only peers with at least one private
    // message.
    list.clear()
    // Entries keep the order in which each peer first appeared, not the order of their latest
    // message.
    list.addAll(peers.values.map { m ->
      val tid = "dm:" + if (m.fromId == myId || m.isSystem) (m.toId!!) else m.fromId
      // 最后一条是自己发的或系统提示：标题用对端的昵称（在线列表或其消息里的），都没有时用其 id
      val title = "💬 " + if (m.fromId == myId || m.isSystem) (ui.online.firstOrNull { it.id == m.toId }?.nick
        ?: ui.messages.lastOrNull { it.fromId == m.toId }?.fromNick ?: m.toId) else m.fromNick
      ThreadItem(
        id = tid,
        title = title,
        lastTime = m.t,
        lastPreview = if (m.kind == "image") "📷 图片" else (m.text ?: "")
      )
    })
  }

  if (q.isEmpty()) return list
  return list.filter { t ->
    t.title.lowercase().contains(q) || t.lastPreview.lowercase().contains(q)
  }
}

/**
 * Any selected thread other than "public" is treated as a private one; an id without the "dm:"
 * prefix is compared whole as the peer id.
 */
fun filterMessagesForThread(ui: UiState): List<ChatMsg> {
  val tid = ui.selectedThread
  val q = ui.msgSearch.trim().lowercase()
  val myId = ui.selfUser?.id

  val base = ui.messages.filter { m ->
    when (tid) {
      "public" -> m.toId == null
      else -> {
        // tid = dm:<peerId>
        val peerId = tid.removePrefix("dm:")
        // A public message yields null, which never equals a peer id, so only private messages
        // with this peer match.
        val pair = if (m.toId == null) null else if (m.fromId == myId || m.isSystem) m.toId else m.fromId
        pair == peerId
      }
    }
  }

  // A message matches when the query is in its text or in the sender's nick, so an image without
  // text can match only by nick.
  val list = if (q.isEmpty()) base else base.filter { m ->
    (m.text ?: "").lowercase().contains(q) || m.fromNick.lowercase().contains(q)
  }

  // The 300 cap applies after the search filter, so a search can reach matches older than the last
  // 300 thread messages.
  return list.takeLast(300)
}

/**
 * The file goes to Pictures/Chat2 under a name stamped with the current millisecond. Exceptions
 * from opening or writing the stream reach the caller, and use closes the stream.
 */
fun saveToGallery(bytes: ByteArray, context: Context): Uri? {
  val resolver = context.contentResolver
  val values = ContentValues().apply {
    put(MediaStore.Images.Media.DISPLAY_NAME, "chat2_" + System.currentTimeMillis() + ".jpg")
    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Chat2")
  }
  // If MediaStore refuses the insert, null is returned and nothing is written.
  val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
  resolver.openOutputStream(uri)?.use { it.write(bytes) }
  return uri
}

private fun Chat2RootUiState(uiState: State<UiState>): UiState = uiState.value

/**
 * This setter and the two below are identical: each writes a new value into the given state, and
 * Compose then recomposes whatever reads it.
 */
private fun setNickValue(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setDraftText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setCaption(state: MutableState<String>, value: String) {
  state.value = value
}

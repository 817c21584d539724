package com.example.chat2android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ═══════════════════════════════════════ UI ════════════════════════════════════════════════

@Composable
fun ChatDetail(appState: AppState, uiState: UiState, store: LocalStore, repo: UploadRepo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 输入
    var input by remember { mutableStateOf("") }
    var showClear by remember { mutableStateOf(false) }
    // 图片 picker
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { appState.sendImage(context, uri) }
    }

    if (showClear) {
        AlertDialog(
            onDismissRequest = { showClear = false },
            title = { Text("清空当前会话？") },
            text = { Text("这只会清空本地缓存的消息，不会影响原始聊天内容。") },
            confirmButton = { Button({ appState.clearCurrentThread(); showClear = false }) { Text("清空") } },
            dismissButton = { TextButton({ showClear = false }) { Text("取消") } },
        )
    }

    // Recomputed only when the messages, the hide flag or the search text change. Hidden system
    // messages are dropped before the search runs. Matching ignores case and checks both the text
    // (null counts as empty) and the sender name.
    val msgs = remember(uiState.messages, uiState.hideSystemMsgs, uiState.msgSearchText) {
        uiState.messages.filter { m ->
            if (uiState.hideSystemMsgs && m.isSystem) false
            else if (uiState.msgSearchText.isEmpty()) true
            else (m.text ?: "").lowercase().contains(uiState.msgSearchText.lowercase()) ||
                 m.senderName.lowercase().contains(uiState.msgSearchText.lowercase())
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column {
            Surface {
                Row(Modifier.fillMaxWidth()) {
                    IconButton({ appState.toggleMsgSearch() }) {
                        Icon(if (uiState.showMsgSearch) Icons.Filled.Close else Icons.Filled.Search, "搜索")
                    }
                    IconButton({ appState.toggleHideSystemMsgs() }) {
                        Icon(
                            if (uiState.hideSystemMsgs) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            if (uiState.hideSystemMsgs) "显示系统信息" else "隐藏系统信息",
                        )
                    }
                    TextButton({ showClear = true }) { Text("清空") }
                }
            }
            // Weight makes the list take the remaining height, which keeps the input row at the
            // bottom.
            Box(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Indices refer to the filtered list, not to uiState.messages.
                    items(msgs.size) { idx ->
                        val msg = msgs[idx]
                        // The system check comes first, so a system message is always drawn as a
                        // line, whatever its kind.
                        if (msg.isSystem) {
                            SystemLine(msg.text ?: "系统消息")
                        } else if (msg.kind == "image") {
                            ImageBubble(msg, uiState, appState, store, repo, context, scope)
                        } else {
                            TextBubble(msg)
                        }
                    }
                }
            }
            Surface {
                Row(Modifier.fillMaxWidth()) {
                    OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f))
                    Button({
                        // Whitespace-only input is never sent. The field is cleared only after a
                        // send, so blank input stays in the box.
                        val t = input.trim()
                        if (t.isNotEmpty()) { appState.sendText(t); input = "" }
                    }) { Text("发送") }
                    TextButton({ pickImage.launch("image/*") }) { Text("图片") }
                }
            }
        }
    }
}

@Composable
private fun SystemLine(text: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.Center) {
        Text("—  $text  —", color = Color.Gray, fontSize = 12.sp)
    }
}

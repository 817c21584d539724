package com.example.chat2android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Chat screen: header with the thread title and actions, an optional search field,
// the message list, and the input row with its send and upload buttons.
@Composable
private fun ChatDetail(
    uiState: UiState,
    appState: AppState,
    store: LocalStore,
    repo: UploadRepo,
    scope: CoroutineScope,
    modifier: Modifier
) {
    val ctx = LocalContext.current
    // This holds the draft typed in the bottom input row, not the search query. The search query
    // lives in uiState.msgSearch.
    var searchText by remember { mutableStateOf("") }
    var showDialog by remember { mutableStateOf(false) }

    // A null uri means the picker was closed without a choice. In that case nothing is uploaded
    // and the flag is left untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The upload runs off the main thread, but the uploading flag is switched on Main both
        // times. runCatching keeps a failed upload from skipping the reset, so the flag always
        // returns to false.
        scope.launch(Dispatchers.Default) {
            withContext(Dispatchers.Main) { appState.setUploading(true) }
            runCatching {
                appState.uploadFile(ctx, uri)
            }
            withContext(Dispatchers.Main) { appState.setUploading(false) }
        }
    }

    if (showDialog) {
        // Confirming clears the current thread on this device only.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    appState.clearCurrentThread()
                    showDialog = false
                }) { Text("OK / 清除") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancel / 取消") }
            },
            title = { Text("提醒 / Notice") },
            text = { Text("确定要清除该聊天记录吗？（仅本机）\nAre you sure you want to clear this chat history? (local only)") }
        )
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(text = threadTitle(uiState.selectedThread), fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))

            // Message search is offered only in the public thread.
            if (uiState.selectedThread == "public") {
                IconButton(onClick = { appState.toggleMsgSearch() }) {
                    Icon(if (uiState.showMsgSearch) Icons.Default.Close else Icons.Default.Search, contentDescription = "search")
                }
            }

            IconButton(onClick = { appState.toggleHideSystemMsgs() }) {
                // The icon shows the state that a tap switches to.
                Icon(if (uiState.hideSystemMsgs) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, contentDescription = "view")
            }

            IconButton(onClick = { showDialog = true }) { Icon(Icons.Default.Delete, contentDescription = "delete") }
        }

        // The search field needs both the public thread and the search toggle on.
        if (uiState.selectedThread == "public" && uiState.showMsgSearch) {
            OutlinedTextField(
                value = uiState.msgSearch,
                onValueChange = appState::setMsgSearch,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                label = { Text("搜索 / Search") },
                singleLine = true
            )
        }

        Divider()

        // The list is rebuilt only when one of these keys changes. It is first narrowed to the
        // selected thread, then system messages are dropped when they are set to be hidden.
        val msgs = remember(uiState.messages, uiState.selectedThread, uiState.msgSearch, uiState.selfUser, uiState.hideSystemMsgs) {
            val filtered = filterMessagesForThread(uiState)
            if (uiState.hideSystemMsgs) filtered.filterNot { it.isSystem } else filtered
        }

        // weight(1f) gives the list whatever height the header and input row leave.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(msgs) { m ->
                MessageBubble(msg = m, selfUser = uiState.selfUser, appState = appState, store = store, repo = repo, ctx = ctx, scope = scope)
            }
        }

        Divider()

        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入消息... / Type a message...") },
                singleLine = true
            )
            Spacer(Modifier.width(10.dp))
            // The draft is sent as it stands, even when empty, and the field is cleared after the
            // call.
            Button(onClick = { appState.send(searchText); searchText = "" }) { Text("发送 / Send") }
            Spacer(Modifier.width(10.dp))
            Button(onClick = { picker.launch("*/*") }) { Text("文件 / File") }
        }
    }
}

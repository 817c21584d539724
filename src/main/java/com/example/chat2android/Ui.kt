/*
 * Builds the Compose UI of a chat app: a fixed-width sidebar beside a chat pane, both drawn from
 * one UiState that Chat2Root collects from AppState.ui. The composables read that state and
 * forward user actions to AppState methods such as selectThread, setTab, sendText and setNickNow,
 * so a change shows only after AppState emits a new UiState. Chat2Root's remembered coroutine
 * scope is passed down to the chat pane and its image bubbles, so uploads and saves started there
 * are cancelled when the root leaves composition. Sidebar and ChatDetail each have two overloads;
 * Chat2Root uses the first Sidebar and the private ChatDetail.
 */
package com.example.chat2android

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry composable: collectAsState re-reads app.ui on every emission, so the whole tree recomposes
 * from the latest UiState. The nick prompt is emitted before the Row, but as a dialog it appears
 * in its own window above the layout.
 */
@Composable
fun Chat2Root(app: AppState, local: LocalStore, upload: UploadRepo) {
    val uiState by app.ui.collectAsState()
    // Tied to this composition and passed to ChatDetail, so picker uploads and image saves run in
    // it and are cancelled when Chat2Root is disposed.
    val scope = rememberCoroutineScope()
    if (uiState.showNickPrompt) {
        NickPromptDialog(
            draft = uiState.nickDraft,
            rememberNick = uiState.rememberNick,
            onDraftChange = app::updateNickDraft,
            onRememberChange = app::updateRememberNick,
            onConfirm = app::confirmNick,
            onSkip = app::skipNickPrompt
        )
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The sidebar keeps a fixed 320dp width, while weight(1f) gives the chat pane all the
        // width left after the 1dp divider.
        Sidebar(uiState, app, Modifier.width(320.dp).fillMaxHeight())
        Divider(Modifier.fillMaxHeight().width(1.dp), color = Color(0x22333333))
        ChatDetail(uiState, app, local, upload, scope, Modifier.weight(1f).fillMaxHeight())
    }
}

// Sidebar: sync card, nick card, thread search and list, online search and online users row.
@Composable
private fun Sidebar(state: UiState, app: AppState, modifier: Modifier) {
    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Card {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The phase text and progress bar appear only while a scan runs; the sync button
                // stays visible either way.
                if (state.scanning) {
                    Text(
                        state.scanPhase,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The guard avoids dividing by a zero total, which would give NaN. For
                    // example, 3 done of 12 gives 0.25, and a total of 0 shows an empty bar.
                    LinearProgressIndicator(
                        progress = { if (state.scanTotal > 0) state.scanDone.toFloat() / state.scanTotal else 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Primary,
                    )
                }
                Button({ app.sync() }, Modifier.fillMaxWidth()) { Text(state.strings.syncPeers) }
                // A null errorText hides the line; otherwise at most three lines are shown.
                state.errorText?.let { Text(it, color = Danger, maxLines = 3) }
            }
        }
        // The card reports both the typed nick and the checkbox value, and setNickNow receives
        // both.
        NickCard(state) { nick, persist -> app.setNickNow(nick, persist) }
        OutlinedTextField(
            state.threadSearch, app::setThreadSearch, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Search threads") },
        )
        // Recomputed only when one of these four UiState fields changes, even though buildThreads
        // receives the whole state.
        val threads = remember(state.messages, state.tab, state.threadSearch, state.selfUser) { buildThreads(state) }
        // weight(1f) takes the height left after the fixed fields and the online row, so the list
        // scrolls instead of pushing them off screen.
        LazyColumn(Modifier.weight(1f)) { sidebarThreadsList(threads, state, app, this) }
        OutlinedTextField(
            state.onlineSearch, app::setOnlineSearch, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Search online") },
        )
        // An empty query keeps everyone; otherwise match nick or id, case-insensitively.
        val onlineFiltered = state.online.filter {
            // The query is trimmed and lowercased once for each user. For example, "  Ali "
            // becomes "ali" and matches nick "Alice" or any id containing "ali".
            val q = state.onlineSearch.trim().lowercase()
            q.isEmpty() || it.nick.lowercase().contains(q) || it.id.lowercase().contains(q)
        }
        // Each chip opens a DM thread through sidebarUserItem.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { sidebarOnlineRow(onlineFiltered, app, this) }
    }
}

/**
 * Alternative sidebar built from a prepared thread list and peer query: a header with connection
 * state and tabs, the nick card, a DM thread list and a row of saved peers.
 */
@Composable
private fun Sidebar(ui: UiState, threads: List<ThreadItem>, peerQuery: String, setPeerQuery: (String) -> Unit, state: AppState, modifier: Modifier) {
    Column(modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        // 顶部：标题、连接状态和频道切换
        Card {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🌍 Chat2", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // Display-only chip: its click does nothing, and its label follows
                    // ui.connected.
                    AssistChip(
                        onClick = {},
                        label = { Text(if (ui.connected) "在线" else "离线") }
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Picking the public tab also opens the public thread, while the DM tab only
                    // switches the tab and keeps the current selection.
                    FilterChip(
                        selected = ui.tab == "public",
                        onClick = {
                            state.setTab("public")
                            state.selectThread("public")
                        },
                        label = { Text("公共") }
                    )
                    FilterChip(
                        selected = ui.tab == "dm",
                        onClick = { state.setTab("dm") },
                        label = { Text("私信") }
                    )
                }
            }
        }

        NickCard(ui) { nick, persist -> state.setNickNow(nick, persist) }

        // 上下两栏：上方消息（占比更大，可滚动），下方保存的 PEER 列表（可滚动）
        val meId = ui.selfUser?.id
        // Recomputed only when threads, peerQuery or meId change. Threads are sorted newest
        // first by lastTime, then narrowed by the query.
        val filtered = remember(threads, peerQuery, meId) {
            // When selfUser is null, meId is null and the self filter drops nothing. A blank query
            // keeps every remaining thread.
            threads
                .filter { it.id != "public" } // 左侧列表只留 DM
                .filter { it.id != meId } // 隐藏“自己”，避免把自己当成 DM 节点
                .sortedByDescending { it.lastTime }
                .filter {
                if (peerQuery.isBlank()) true
                else it.title.contains(peerQuery, ignoreCase = true) || it.id.contains(peerQuery, ignoreCase = true)
            }
        }

        // Weights 6 and 4 split the height left after the header, the nick card and the divider.
        // With 500dp left, messages get 300dp and saved peers get 200dp.
        Column(
            modifier = Modifier.weight(6f),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // The public channel is a fixed entry above the list, bold while selected, because the
            // filter removes it from the list.
            TextButton(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 8.dp),
                onClick = { state.selectThread("public") },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    containerColor = Color.Transparent
                )
            ) {
                Text("公共频道", fontWeight = if (ui.selectedThread == "public") FontWeight.Bold else FontWeight.Normal)
            }

            Text(
                text = "消息",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
            Spacer(Modifier.height(6.dp))
            // fillMaxSize here fills only what the weighted column has left below the title.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are addressed by index with no keys, so rows are matched by position when
                // the filtered list changes.
                items(filtered.size) { i ->
                    val t = filtered[i]
                    ThreadRowItem(
                        title = t.title,
                        preview = t.lastPreview,
                        selected = ui.selectedThread == t.id
                    ) { state.selectThread(t.id) }
                }
            }
        }

        HorizontalDivider(modifier = Modifier.padding(horizontal = 10.dp).padding(bottom = 10.dp))

        // 保存的 PEER 列表
        Column(
            modifier = Modifier.weight(4f),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            Text("保存的 PEER（长按删除）", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp))
            Spacer(Modifier.height(6.dp))
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Saved peers use the same chip as online users, so tapping one opens its DM
                // thread.
                items(ui.savedPeers.size) { i ->
                    sidebarUserItem(ui.savedPeers, state, i)
                }
            }
        }
    }
}

/**
 * Not composable itself: it registers one item per thread on the given LazyListScope, so it must
 * be called from a lazy list's content block. The highlight compares each thread id with
 * state.selectedThread.
 */
fun sidebarThreadsList(threads: List<ThreadItem>, state: UiState, app: AppState, scope: LazyListScope) {
    scope.items(threads.size) { i ->
        val t = threads[i]
        ThreadRowItem(title = t.title, preview = t.lastPreview, selected = state.selectedThread == t.id) { app.selectThread(t.id) }
    }
}

/**
 * Like sidebarThreadsList, this adds one chip per user to the caller's lazy row.
 */
fun sidebarOnlineRow(users: List<OnlineUser>, app: AppState, scope: LazyListScope) {
    scope.items(users.size) { i -> sidebarUserItem(users, app, i) }
}

/**
 * Local draft editor: nothing reaches AppState until the button is pressed.
 */
@Composable
private fun NickCard(ui: UiState, onSetNick: (String, Boolean) -> Unit) {
  // Start from the saved nickname, falling back to the current one.
  val draft = remember(ui.selfUser?.nick, ui.preferredNick) {
    // Keyed on both nick sources, so if either changes the draft is rebuilt and unsaved typing is
    // lost. A null selfUser with a blank preferredNick starts empty.
    mutableStateOf(ui.preferredNick.ifBlank { ui.selfUser?.nick?.ifBlank { "" } ?: "" })
  }
  // Starts checked and has no keys, so the user's choice survives nick changes while the card
  // stays composed.
  val rememberNick = remember { mutableStateOf(true) }

  Card {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text("昵称", fontWeight = FontWeight.SemiBold)
      OutlinedTextField(
          value = draft.value,
          onValueChange = { draft.value = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("昵称") },
          singleLine = true
      )
      Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = rememberNick.value, onCheckedChange = { rememberNick.value = it })
        Text("保存该昵称，下次自动使用", color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        // Enabled only when the draft has non-whitespace text, but onSetNick receives the
        // untrimmed draft.
        Button(
            onClick = { onSetNick(draft.value, rememberNick.value) },
            enabled = draft.value.trim().isNotEmpty()
        ) {
          Text("使用")
        }
      }
    }
  }
}

/**
 * Chip for the user at index idx, so idx must be within onlineUsers. The LazyItemScope receiver
 * limits it to lazy list items.
 */
@Composable
fun LazyItemScope.sidebarUserItem(onlineUsers: List<OnlineUser>, app: AppState, idx: Int) {
  val user = onlineUsers[idx]
  fun openDm(user: OnlineUser) {
    // The tab is switched before the thread is selected. The thread id is "dm:" plus the user id,
    // so user id "u42" gives "dm:u42".
    app.setTab("dm")
    app.selectThread("dm:${user.id}")
  }
  // Remembered per app and user, so the chip keeps the same lambda across recompositions until the
  // user at this index changes.
  val onClick = remember(app, user) { { openDm(user) } }
  AssistChip(
      onClick = onClick,
      label = { Text(user.nick) },
  )
}

@Composable
private fun ThreadRowItem(
    title: String,
    preview: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // clickable comes before background and padding, so the tap area covers the whole padded row;
    // the tint is drawn only when the row is selected.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(
                color = if (selected) Color(0x2233AAFF) else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(10.dp)
    ) {
        Text(title, fontWeight = FontWeight.SemiBold)
        // The preview is cut to one line.
        Text(preview, color = Color.Gray, fontSize = 12.sp, maxLines = 1)
    }
}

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
    var input by remember { mutableStateOf("") }
    var showDialog by remember { mutableStateOf(false) }

    // GetContent delivers null when the user cancels, and that case is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Work starts on Default, but the uploading flag is switched on Main, so it is raised
        // before pickImage runs and lowered after it returns.
        scope.launch(Dispatchers.Default) {
            withContext(Dispatchers.Main) { appState.setUploading(true) }
            // runCatching swallows any failure from pickImage, so the flag is always cleared; no
            // error is shown from here.
            runCatching {
                pickImage(appState, ctx, uri)
            }
            withContext(Dispatchers.Main) { appState.setUploading(false) }
        }
    }

    // Confirming clears the current thread through AppState and then closes the dialog; dismissing
    // or cancelling only closes it.
    if (showDialog) {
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

            // The search toggle exists only for the public thread.
            if (uiState.selectedThread == "public") {
                IconButton(onClick = { appState.toggleMsgSearch() }) {
                    Icon(if (uiState.showMsgSearch) Icons.Default.Close else Icons.Default.Search, contentDescription = "search")
                }
            }

            // The icon shows the state to switch to: Visibility while system messages are hidden,
            // VisibilityOff while they are shown.
            IconButton(onClick = { appState.toggleHideSystemMsgs() }) {
                Icon(if (uiState.hideSystemMsgs) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, contentDescription = "view")
            }

            IconButton(onClick = { showDialog = true }) { Icon(Icons.Default.Delete, contentDescription = "delete") }
        }

        // The field is shown only when the public thread is open and search is toggled on.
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

        // Recomputed when any of the five keys changes. filterMessagesForThread selects the
        // thread's messages first, and system messages are dropped afterwards if hidden.
        val msgs = remember(uiState.messages, uiState.selectedThread, uiState.msgSearch, uiState.selfUser, uiState.hideSystemMsgs) {
            val filtered = filterMessagesForThread(uiState)
            if (uiState.hideSystemMsgs) filtered.filterNot { it.isSystem } else filtered
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each message is dispatched by MessageBubble to a system line, an image or a text
            // bubble.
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
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入消息... / Type a message...") },
                singleLine = true
            )
            Spacer(Modifier.width(10.dp))
            // Sends the input exactly as typed, blank text included, and then clears the field.
            Button(onClick = { appState.sendText(input); input = "" }) { Text("发送 / Send") }
            Spacer(Modifier.width(10.dp))
            // The picker here accepts any MIME type.
            Button(onClick = { picker.launch("*/*") }) { Text("文件 / File") }
        }
    }
}

/**
 * Standalone chat pane with its own coroutine scope. It filters the whole messages list rather
 * than the selected thread, and it has no modifier parameter.
 */
@Composable
fun ChatDetail(appState: AppState, uiState: UiState, store: LocalStore, repo: UploadRepo) {
    val context = LocalContext.current
    // Coroutines from this scope, including pickImage from the image picker, run on the
    // composition's dispatcher, and no uploading flag is set around them.
    val scope = rememberCoroutineScope()
    // 输入
    var input by remember { mutableStateOf("") }
    var showClear by remember { mutableStateOf(false) }
    // 图片 picker
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickImage(appState, context, uri) }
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

    // Hidden system messages are dropped first. An empty search keeps the rest; otherwise text
    // (null counted as empty) or sender nick must contain it case-insensitively, so "bob" matches
    // a message from "Bob".
    val msgs = remember(uiState.messages, uiState.hideSystemMsgs, uiState.msgSearch) {
        uiState.messages.filter { m ->
            if (uiState.hideSystemMsgs && m.isSystem) false
            else if (uiState.msgSearch.isEmpty()) true
            else (m.text ?: "").lowercase().contains(uiState.msgSearch.lowercase()) ||
                 m.fromNick.lowercase().contains(uiState.msgSearch.lowercase())
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column {
            Surface {
                Row(Modifier.fillMaxWidth()) {
                    IconButton({ appState.toggleMsgSearch() }) {
                        Icon(if (uiState.showMsgSearch) Icons.Filled.Close else Icons.Filled.Search, "搜索")
                    }
                    // Here the icon is VisibilityOff while messages are hidden, and the
                    // description names the action the tap performs.
                    IconButton({ appState.toggleHideSystemMsgs() }) {
                        Icon(
                            if (uiState.hideSystemMsgs) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            if (uiState.hideSystemMsgs) "显示系统信息" else "隐藏系统信息",
                        )
                    }
                    TextButton({ showClear = true }) { Text("清空") }
                }
            }
            // weight(1f) gives the list all the height between the header and the input row.
            Box(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Same dispatch as MessageBubble: isSystem is checked before kind.
                    items(msgs.size) { idx ->
                        val msg = msgs[idx]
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
                    // The input is trimmed; blank input is ignored and leaves the field as it is,
                    // otherwise the trimmed text is sent and the field cleared.
                    Button({
                        val t = input.trim()
                        if (t.isNotEmpty()) { appState.sendText(t); input = "" }
                    }) { Text("发送") }
                    // This picker is limited to images.
                    TextButton({ picker.launch("image/*") }) { Text("图片") }
                }
            }
        }
    }
}

// One message of ChatDetail's list: a system line, an image bubble or a text bubble.
@Composable
private fun MessageBubble(
    msg: ChatMsg,
    selfUser: SelfUser?,
    appState: AppState,
    store: LocalStore,
    repo: UploadRepo,
    ctx: Context,
    scope: CoroutineScope
) {
    // Collects app.ui itself so that ImageBubble sees the current savedImages.
    val uiState by appState.ui.collectAsState()
    // isSystem takes precedence over kind, so a system message with kind "image" still renders as
    // a line.
    if (msg.isSystem) {
        SystemLine(msg.text ?: "系统消息")
    } else if (msg.kind == "image") {
        ImageBubble(msg, uiState, appState, store, repo, ctx, scope)
    } else {
        TextBubble(msg)
    }
}

@Composable
private fun SystemLine(text: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.Center) {
        // Centred grey text framed by dashes.
        Text("—  $text  —", color = Color.Gray, fontSize = 12.sp)
    }
}

@Composable
private fun TextBubble(msg: ChatMsg) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header is the sender nick and fmtTime of msg.t, joined by a middle dot.
        Text("${msg.fromNick} · ${fmtTime(msg.t)}", color = Color.Gray, fontSize = 12.sp)
        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFEFEFEF)) {
            // A null text renders as an empty bubble.
            Text(msg.text ?: "", modifier = Modifier.padding(10.dp))
        }
    }
}

// Chat image with two action chips; the status line below shows the outcome of the last action.
@Composable
private fun ImageBubble(
    msg: ChatMsg,
    state: UiState,
    app: AppState,
    store: LocalStore,
    repo: UploadRepo,
    ctx: Context,
    scope: CoroutineScope
) {
    // Held as a MutableState so the save helpers can write to it. It is remembered without keys,
    // so it stays with this composition slot.
    val saveStatusState = remember { mutableStateOf<String?>(null) }
    var saveStatus by saveStatusState
    // Relative URLs are served by the chat server.
    val remote =
        if (msg.url?.startsWith("http") == true) msg.url else "https://chat-server.example${msg.url}"
    // savedImages maps a message id to a stored name; an id with no entry means there is no local
    // copy.
    val saved = state.savedImages[msg.id]
    // Prefer the local copy when it is still on disk.
    val display = if (saved != null && store.exists(saved)) store.localPath(saved) else null
    // The Box stacks the two chips over the bottom corners of the image column.
    Box(Modifier) {

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("${msg.fromNick} · ${fmtTime(msg.t)}", fontSize = 12.sp, color = Color.Gray)
            AsyncImage(
                model = display ?: remote,
                contentDescription = "img",
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .heightIn(max = 260.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(14.dp))
            )
        }

        // Remembered per scope, app and msg, so each message keeps one stable click lambda. It
        // launches on the scope's own dispatcher.
        val onSaveToChat: () -> Unit = remember(scope, app, msg) {
            {
                scope.launch {
                    saveToChatWithToast(app, msg, saveStatusState)
                }
            }
        }
        // Disabled while a local copy exists on disk. If that file is removed, display becomes
        // null and the chip is enabled again.
        AssistChip(
            onClick = onSaveToChat,
            label = { Text(if (display != null) "已保存" else "保存至聊天") },
            enabled = display == null,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
        )

        // Also keyed on ctx, because the gallery save needs the current Context.
        val onSaveToGallery: () -> Unit = remember(scope, repo, msg, ctx) {
            {
                // The download and the gallery save run on the IO dispatcher, and set saveStatus
                // from there.
                scope.launch(Dispatchers.IO) {
                    saveToGalleryWithToast(repo, msg, ctx, saveStatusState)
                }
            }
        }
        // Always enabled, whether or not a local copy exists.
        AssistChip(
            onClick = onSaveToGallery,
            label = { Text("下载") },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
        )

    }

    // Copied to a local val because a delegated property cannot be smart-cast. The line stays
    // absent until a save helper sets a message.
    val status = saveStatus
    if (status != null) Text(status, fontSize = 12.sp, color = Color.Gray)
}

/**
 * First-run nickname prompt. All of its state lives in the caller; this composable only renders it
 * and reports events.
 */
@Composable
private fun NickPromptDialog(
    draft: String,
    rememberNick: Boolean,
    onDraftChange: (String) -> Unit,
    onRememberChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onSkip: () -> Unit,
) {
    // Confirm is enabled only when the draft has non-whitespace text, and the skip button labelled
    // 退出 calls onSkip.
    AlertDialog(
        // Outside taps and back presses are ignored; the user must confirm or skip.
        onDismissRequest = remember { { } },
        title = { Text(text = "Chat2") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Controlled field: the text comes from draft, so typing appears only after
                // onDraftChange updates it upstream.
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    label = { Text("昵称") },
                    singleLine = true,
                )
                // The checkbox is controlled the same way, through rememberNick and
                // onRememberChange.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rememberNick, onCheckedChange = onRememberChange)
                    Text("记住昵称")
                }
            }
        },
        confirmButton = {
            Button(
                enabled = draft.trim().isNotEmpty(),
                onClick = { onConfirm() },
            ) { Text("进入聊天") }
        },
        dismissButton = { TextButton(onClick = onSkip) { Text("退出") } },
    )
}

package com.example.chat2android

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    var saveStatus by remember { mutableStateOf<String?>(null) }
    // Relative URLs are served by the chat server.
    val remote =
        if (msg.url?.startsWith("http") == true) msg.url!! else "https://chat-server.example${msg.url}"
    // A missing entry or a missing file falls back to the remote URL.
    val saved = state.savedImages[msg.id]
    // Prefer the local copy when it is still on disk.
    val display = if (saved != null && store.exists(saved)) store.localPath(saved) else null
    // The chips are overlaid on the bottom corners of the image column.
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

        // Each action is remembered with its keys, so recomposition reuses it until the scope, app
        // or message changes. Both actions write saveStatus, so the status line shows whichever
        // one finished last.
        val onSave: () -> Unit = remember(scope, app, msg) {
            {
                scope.launch {
                    saveImageToChat(app, msg) { saveStatus = it }
                }
            }
        }
        AssistChip(
            onClick = onSave,
            label = { Text(if (display != null) "已保存" else "保存至聊天") },
            enabled = display == null,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
        )

        val onResend: () -> Unit = remember(scope, repo, msg, ctx) {
            {
                // The upload runs on the IO dispatcher, and its callback sets saveStatus from
                // there.
                scope.launch(Dispatchers.IO) {
                    uploadImage(repo, msg, ctx) { saveStatus = it }
                }
            }
        }
        AssistChip(
            onClick = onResend,
            label = { Text("保存至聊天") },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp)
        )

    }

    // The value is copied to a local so it can be smart-cast to non-null, which the delegated
    // property does not allow.
    val status = saveStatus
    if (status != null) Text(status, fontSize = 12.sp, color = Color.Gray)
}

/**
 * The dialog holds no state of its own. The caller owns the draft and the checkbox, and gets
 * changes through the callbacks.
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
    // Confirm stays disabled while the draft is blank or only whitespace. The draft itself is not
    // trimmed here.
    AlertDialog(
        // Outside taps and back presses are ignored; the user must confirm or skip.
        onDismissRequest = remember { { } },
        title = { Text(text = "Chat2") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    label = { Text("昵称") },
                    singleLine = true,
                )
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

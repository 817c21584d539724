package com.example.chat2android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun Chat2Root(app: AppState, local: LocalStore, upload: UploadRepo) {
    val uiState by app.ui.collectAsState()
    // This scope is cancelled when Chat2Root leaves composition, so work ChatDetail launches on it
    // stops too.
    val scope = rememberCoroutineScope()
    // The dialog is drawn over the layout, not in place of it, so the sidebar and chat stay
    // composed beneath.
    if (uiState.showNickPrompt) {
        NickPromptDialog(
            nickDraft = uiState.nickDraft,
            rememberNick = uiState.rememberNick,
            onNickChange = app::updateNickDraft,
            onRememberChange = app::updateRememberNick,
            onConfirm = app::confirmNick,
            onSkip = app::skipNickPrompt
        )
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Sidebar(uiState, app, Modifier.width(320.dp).fillMaxHeight())
        Divider(Modifier.fillMaxHeight().width(1.dp), color = Color(0x22333333))
        // weight(1f) gives the chat pane all the width left after the fixed 320dp sidebar and 1dp
        // divider.
        ChatDetail(uiState, app, local, upload, scope, Modifier.weight(1f).fillMaxHeight())
    }
}

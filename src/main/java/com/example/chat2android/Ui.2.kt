package com.example.chat2android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Sidebar: sync card, nick card, thread search and list, online search and online users row.
@Composable
private fun Sidebar(state: UiState, app: AppState, modifier: Modifier) {
    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Card {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The phase text and progress bar appear only while a scan is running.
                if (state.scanning) {
                    Text(
                        state.scanPhase,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Guards the division: with scanTotal 0 the bar stays empty instead of getting
                    // NaN. For example, scanDone 3 of scanTotal 12 gives 0.25.
                    LinearProgressIndicator(
                        progress = { if (state.scanTotal > 0) state.scanDone.toFloat() / state.scanTotal else 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Primary,
                    )
                }
                Button({ app.sync() }, Modifier.fillMaxWidth()) { Text(state.strings.syncPeers) }
                state.errorText?.let { Text(it, color = Danger, maxLines = 3) }
            }
        }
        NickCard(state) { nick, persist -> app.saveNick(nick, persist) }
        OutlinedTextField(
            state.threadSearch, app::setThreadSearch, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Search threads") },
        )
        // Only these four fields rebuild the thread list; any other change to state reuses the
        // cached result.
        val threads = remember(state.messages, state.tab, state.threadSearch, state.selfUser) { buildThreads(state) }
        // weight(1f) gives the thread list the leftover height, so the search fields and the
        // online row keep their space.
        LazyColumn(Modifier.weight(1f)) { sidebarThreadsList(threads, state, app, this) }
        OutlinedTextField(
            state.onlineSearch, app::setOnlineSearch, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Search online") },
        )
        // An empty query keeps everyone; otherwise match nick or id, case-insensitively.
        val onlineFiltered = state.online.filter {
            // Trimming first means a whitespace-only query counts as empty and keeps everyone.
            val q = state.onlineSearch.trim().lowercase()
            q.isEmpty() || it.nick.lowercase().contains(q) || it.id.lowercase().contains(q)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { sidebarOnlineRow(onlineFiltered, app, this) }
    }
}

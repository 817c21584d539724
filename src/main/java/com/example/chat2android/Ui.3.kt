package com.example.chat2android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Sidebar column: a header card, the nick editor, then the remaining height split 6:4 between the
 * thread list and the saved peers row.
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
                    // The chip only shows connection state; its click does nothing.
                    AssistChip(
                        onClick = {},
                        label = { Text(if (ui.connected) "在线" else "离线") }
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Choosing the public tab also switches the open thread to "public". The DM
                    // chip only changes the tab and keeps whatever thread is selected.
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

        NickEditor(onSetNick = { nick, persist -> state.setNickNow(nick, persist) })

        // 上下两栏：上方消息（占比更大，可滚动），下方保存的 PEER 列表（可滚动）
        val meId = ui.selfId
        // Recomputed only when threads, peerQuery or selfId change. Threads are sorted newest
        // first by lastMsgAt, then narrowed by the query.
        val filtered = remember(threads, peerQuery, meId) {
            threads
                .filter { it.id != "public" } // 左侧列表只留 DM
                .filter { it.id != meId } // 隐藏“自己”，避免把自己当成 DM 节点
                .sortedByDescending { it.lastMsgAt }
                .filter {
                // A blank query (empty or whitespace only) keeps every thread. Otherwise it
                // matches title or id, ignoring case.
                if (peerQuery.isBlank()) true
                else it.title.contains(peerQuery, ignoreCase = true) || it.id.contains(peerQuery, ignoreCase = true)
            }
        }

        // Weights 6f and 4f give this list 60% and the saved peers 40% of the height left after
        // the card, nick editor and divider.
        Column(
            modifier = Modifier.weight(6f),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // "public" is filtered out of the list below, so this button is the only way back to
            // the public channel from the sidebar.
            TextButton(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 8.dp),
                onClick = { state.selectThread("public") },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    containerColor = androidx.compose.ui.graphics.Color.Transparent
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
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Rows are addressed by index into the filtered list, so a row's position follows
                // the current sort and query.
                items(filtered.size) { i ->
                    val t = filtered[i]
                    ThreadRowItem(
                        title = t.title,
                        lastPreview = t.lastPreview,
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
                items(ui.savedPeers.size) { i ->
                    sidebarLazyRowItem(ui.savedPeers, state, i)
                }
            }
        }
    }
}

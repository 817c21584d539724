package com.example.chat2android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun NickCard(ui: UiState, onSetNick: (String, Boolean) -> Unit) {
  // Start from the saved nickname, falling back to the current one.
  val remembered = remember(ui.selfUser?.nick, ui.preferredNick) {
    mutableStateOf(ui.preferredNick.ifBlank { ui.selfUser?.nick?.ifBlank { "" } ?: "" })
  }
  // Defaults to saving, and is not reset when the nickname changes.
  val remember = remember { mutableStateOf(true) }

  Card {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text("昵称", fontWeight = FontWeight.SemiBold)
      OutlinedTextField(
          value = remembered.value,
          onValueChange = { remembered.value = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("昵称") },
          singleLine = true
      )
      Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = remember.value, onCheckedChange = { remember.value = it })
        Text("保存该昵称，下次自动使用", color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Button(
            onClick = { onSetNick(remembered.value, remember.value) },
            enabled = remembered.value.trim().isNotEmpty()
        ) {
          Text("使用")
        }
      }
    }
  }
}

@Composable
fun LazyItemScope.sidebarUserItem(onlineUsers: List<OnlineUser>, st: AppState, idx: Int) {
  // idx must be a valid index into onlineUsers, or this throws.
  val user = onlineUsers[idx]
  fun nick(user: OnlineUser) {
    st.tab = "dm"
    st.selectThread("dm:${user.id}")
  }
  // Remembered per state and user, so the chip keeps the same click lambda across recompositions.
  val name = remember(st, user) { { nick(user) } }
  AssistChip(
      onClick = name,
      label = { Text(user.nick) },
  )
}

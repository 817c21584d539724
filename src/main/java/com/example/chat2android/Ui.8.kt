package com.example.chat2android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One message: a small grey nick and time caption over a rounded light-grey bubble, left-aligned.
 */
@Composable
private fun TextBubble(msg: ChatMsg) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("${msg.fromNick} · ${fmtTime(msg.t)}", color = Color.Gray, fontSize = 12.sp)
        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFEFEFEF)) {
            // A null text still draws the bubble, empty, so the caption above keeps its box.
            Text(msg.text ?: "", modifier = Modifier.padding(10.dp))
        }
    }
}

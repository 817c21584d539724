package com.example.chat2android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ThreadRowItem(
    title: String,
    preview: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Modifier order matters: clickable and background come before padding, so the tap target and
    // tint cover the full row, including its 10dp inset.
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
        // A single line keeps a long preview from growing the row.
        Text(preview, color = Color.Gray, fontSize = 12.sp, maxLines = 1)
    }
}

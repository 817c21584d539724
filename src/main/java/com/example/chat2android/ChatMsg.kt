/*
 * A serializable chat message record with a sender, an optional recipient, a kind and an optional
 * text or url payload.
 */
package com.example.chat2android

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, missing toId, kind, text, url or isSystem fields decode to these
 * defaults.
 */
@Serializable
data class ChatMsg(
    val id: String,
    val t: Long,
    val fromId: String,
    val fromNick: String,
    val toId: String? = null,
    val kind: String = "text",
    val text: String? = null,
    val url: String? = null,
    val isSystem: Boolean = false
)

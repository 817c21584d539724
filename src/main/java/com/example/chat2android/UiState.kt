package com.example.chat2android

import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/**
 * Immutable screen state. The defaults describe the moment before connecting: offline, no user
 * yet, and both the tab and the selected thread set to "public".
 */
data class UiState(
    val connected: Boolean = false,
    val selfUser: SelfUser? = null,
    val online: List<OnlineUser> = emptyList(),
    val messages: List<ChatMsg> = emptyList(),
    val tab: String = "public",
    val selectedThread: String = "public",
    val threadSearch: String = "",
    val onlineSearch: String = "",
    val showMsgSearch: Boolean = false,
    val msgSearch: String = "",
    val showNickPrompt: Boolean = false,
    val nickDraft: String = "",
    val rememberNick: Boolean = true,
    val preferredNick: String = "",
    val hideSystemMsgs: Boolean = false,
    val savedImages: Map<String, String> = emptyMap(),
)

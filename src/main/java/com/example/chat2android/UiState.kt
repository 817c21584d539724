/*
 * Holds the chat screen's whole state as one immutable data class, and separately the label text
 * of the sidebar's sync card.
 */
package com.example.chat2android

import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/**
 * Every field has a default, so UiState() is the starting screen: not connected, no user, empty
 * lists, and the "public" tab and thread selected. Changes are made by building a new instance
 * with copy().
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
    val savedPeers: List<OnlineUser> = emptyList(),
    val uploading: Boolean = false,
    // Sync of the online peers: phase text and progress while it runs, errorText when it failed.
    val scanning: Boolean = false,
    val scanPhase: String = "",
    val scanDone: Int = 0,
    val scanTotal: Int = 0,
    val errorText: String? = null,
    val strings: UiStrings = UiStrings(),
)

/** Labels of the sidebar's sync card. */
data class UiStrings(val syncPeers: String = "同步在线用户")

/*
 * Persists chat state: the nickname, a hide-system flag, the message history and a saved-image map
 * live in the shared Preferences DataStore, with the list and the map stored as JSON strings.
 * Image bytes go to files under the app's private files directory, and callers keep relative paths
 * that localPath or exists resolve later.
 */
package com.example.chat2android

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LocalStore(private val ctx: Context) {
    private val KEY_NICK = stringPreferencesKey("preferred_nick")
    private val KEY_MSGS = stringPreferencesKey("msgs_json")
    private val KEY_SAVED = stringPreferencesKey("saved_images_json")
    private val KEY_HIDE_SYS = booleanPreferencesKey("hide_system_msgs")
    /**
     * Lets stored JSON carry fields that ChatMsg lacks without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getNick(): String = ctx.ds.data.first()[KEY_NICK] ?: ""
    suspend fun setNick(nick: String) { ctx.ds.edit { it[KEY_NICK]=nick } }

    suspend fun getHideSystem(): Boolean = ctx.ds.data.first()[KEY_HIDE_SYS] ?: false
    suspend fun setHideSystem(v: Boolean) { ctx.ds.edit { it[KEY_HIDE_SYS]=v } }

    suspend fun loadMessages(): List<ChatMsg> {
        val s = ctx.ds.data.first()[KEY_MSGS] ?: return emptyList()
        // Corrupt or unreadable JSON yields an empty list instead of throwing, so the history
        // silently resets.
        return runCatching { json.decodeFromString<List<ChatMsg>>(s) }.getOrElse { emptyList() }
    }

    suspend fun saveMessages(list: List<ChatMsg>) {
        // Only the most recent 2000 messages are kept
        val capped = if (list.size > 2000) list.takeLast(2000) else list
        // The whole capped list is re-encoded and replaces the stored string; from 2,500 messages,
        // only the last 2,000 are kept.
        ctx.ds.edit { it[KEY_MSGS] = json.encodeToString(capped) }
    }

    suspend fun loadSavedMap(): Map<String,String> {
        val s = ctx.ds.data.first()[KEY_SAVED] ?: return emptyMap()
        return runCatching { json.decodeFromString<Map<String,String>>(s) }.getOrElse { emptyMap() }
    }

    suspend fun saveSavedMap(map: Map<String,String>) {
        ctx.ds.edit { it[KEY_SAVED] = json.encodeToString(map) }
    }

    /**
     * Creates the folder on first use, so saveImageToChat can write without checking.
     */
    private fun savedDir(): File = File(ctx.filesDir, "ChatSavedImages").apply { if (!exists()) mkdirs() }

    fun relPathFor(msgId: String): String = "ChatSavedImages/$msgId.jpg"

    /**
     * Overwrites any earlier file for the same msgId and returns the relative path, not the
     * absolute one.
     */
    fun saveImageToChat(msgId: String, bytes: ByteArray): String {
        val f = File(savedDir(), "$msgId.jpg")
        f.writeBytes(bytes)
        return relPathFor(msgId)
    }

    fun localPath(relPath: String): String = File(ctx.filesDir, relPath).absolutePath
    fun exists(relPath: String): Boolean = File(ctx.filesDir, relPath).exists()
}

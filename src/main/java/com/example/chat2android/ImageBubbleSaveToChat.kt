/*
 * Saves an image message into the chat and reports the outcome as toast text, with any exception
 * shown as the failure message.
 */
package com.example.chat2android

import androidx.compose.runtime.MutableState

internal suspend fun saveToChatWithToast(
    app: AppState,
    msg: ChatMsg,
    toast: MutableState<String?>
) {
    runCatching { app.saveImageToChat(msg) }
        .onSuccess { toast.value = "已保存至聊天 ✅（不占相册）" }
        .onFailure { toast.value = "保存至聊天失败" }
}

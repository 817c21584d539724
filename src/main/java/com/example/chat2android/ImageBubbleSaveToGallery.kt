/*
 * Downloads a message's image and stores it in the gallery, posting toast text for the outcome.
 */
package com.example.chat2android

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveToGalleryWithToast(
    repo: UploadRepo,
    msg: ChatMsg,
    ctx: Context,
    toast: MutableState<String?>
) {
    runCatching {
        saveToGallery(repo.downloadBytes(msg.url.orEmpty()), ctx)
        // Reached only if both the download and the save succeed.
        toast.value = "已保存到相册 ✅"
    }.onFailure {
        toast.value = "保存失败"
    }
}

/*
 * Reads the picked image's bytes on the IO dispatcher, then passes acceptable ones to the
 * upload-and-send step.
 */
package com.example.chat2android

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImage(app: AppState, ctx: Context, uri: Uri) {
    val bytes = withContext(Dispatchers.IO) { readImageBytes(ctx, uri) }
    // An unreadable URI yields zero bytes, so nothing is sent.
    if (bytes.isEmpty()) return
    // Images larger than 5 MB are not uploaded
    if (bytes.size > 5242880) return
    app.uploadAndSendImage(bytes)
}

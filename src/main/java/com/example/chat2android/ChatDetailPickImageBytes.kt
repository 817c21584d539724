/*
 * Reads a content URI fully, or returns an empty array if no stream opens.
 */
package com.example.chat2android

import android.content.Context
import android.net.Uri

internal fun readImageBytes(ctx: Context, uri: Uri): ByteArray =
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)

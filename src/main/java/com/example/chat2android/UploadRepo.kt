/*
 * Calls the chat server's HTTPS endpoints: one uploads an image as a multipart form and the other
 * downloads bytes from a full URL or a host-relative path. Both calls use OkHttp's execute, so
 * they block the calling thread until the reply arrives. Failures are thrown as RuntimeException
 * with the status code or the response text.
 */
package com.example.chat2android

import kotlin.Pair

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class UploadRepo(private val host: String) {

    /**
     * A single client serves both calls, so they can share pooled connections.
     */
    private val client = OkHttpClient()

    /**
     * Uploads image bytes as JPEG and returns (url, expiresAt).
     */
    fun uploadImage(bytes: ByteArray): Pair<String, Long> {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                name = "image",
                filename = "image.jpg",
                body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            .build()

        val req = Request.Builder()
            .url("https://$host/upload")
            .post(body)
            .build()

        // The use block closes the response even when an exception is thrown. The body is read
        // before the status check so the error message can include the server's reply.
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                throw RuntimeException("Upload failed: ${res.code} $text")
            }

            val json = JSONObject(text)

            // Even a 2xx reply fails unless the JSON has ok set to true. A missing ok counts as
            // false.
            if (!json.optBoolean("ok", false)) {
                throw RuntimeException("Upload failed: $text")
            }
            // The url field is required, because getString throws when it is absent. A missing
            // expiresAt becomes 0.
            return Pair(json.getString("url"), json.optLong("expiresAt", 0L))
        }
    }

    /**
     * Download bytes from an URL or path.
     * - If url starts with "http": fetch directly
     * - Otherwise: prefix with https://host, adding '/' if missing
     */
    fun downloadBytes(url: String): ByteArray {
        val full = when {
            url.startsWith("http") -> url
            url.startsWith("/") -> "https://$host$url"
            else -> "https://$host/$url"
        }

        val req = Request.Builder().url(full).build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw RuntimeException("download failed")
            // A reply with no body gives an empty array rather than null.
            return res.body?.bytes() ?: ByteArray(0)
        }
    }
}

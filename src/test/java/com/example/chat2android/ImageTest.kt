/*
 * Covers image messages: a picked file is uploaded, sent and shown; an image from another user is
 * saved into the app or into MediaStore; and a broken link shows the failure text. The system file
 * picker is replaced by Robolectric's record of started activities.
 */
package com.example.chat2android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.*
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ImageTest : AppTest() {
    /**
     * 2048 bytes counting 0 to 255 over and over, since toByte wraps, so any truncation or
     * reordering changes the content.
     */
    private val bytes = ByteArray(2048) { it.toByte() }

    /** Hands the file picker's result to the activity, as the system would. */
    private fun pick(content: ByteArray) {
        // The file name includes the size, so the empty pick and the full pick use different
        // files.
        val file = File(ctx.cacheDir, "picked-${content.size}.jpg").apply { writeBytes(content) }
        rule.onNodeWithText("文件 / File").performClick()
        scenario!!.onActivity {
            // Robolectric records the picker launch instead of showing it; receiveResult hands the
            // file's uri back as the picked result.
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Bob, a second user, uploads [content] (or names a file the server lacks) and sends it. */
    private fun bobSendsImage(content: ByteArray?) {
        // The url is the first value of the upload result; without content, the name points at a
        // file the server lacks, so downloads of it fail.
        val url = content?.let { UploadRepo("chat2.example").uploadImage(it).first } ?: "/files/missing.jpg"
        Peer().send(JSONObject().put("type", "chat").put("kind", "image").put("url", url).put("to", JSONObject.NULL))
        waitFor(hasContentDescription("img"))
    }

    @Test fun pickedFileIsUploadedSentAndShownButAnEmptyOneIsNot() {
        launch()
        waitFor(chip("Alice"))
        pick(ByteArray(0))
        // The empty pick is processed before the real one; the single() call below then proves
        // that the empty file produced no image message.
        rule.waitForIdle()
        pick(bytes)
        waitFor("图片已成功上传")
        waitFor(hasContentDescription("img"))
        rule.waitUntil(5000) { stored().any { it.kind == "image" } }
        val url = stored().single { it.kind == "image" }.url!!
        assertArrayEquals(bytes, UploadRepo("chat2.example").downloadBytes(url))
        val paths = mutableListOf<String?>()
        // Request-log entries are taken until a GET for the image url shows up, which proves the
        // app downloaded the image to show it.
        rule.waitUntil(10_000) { server!!.server.takeRequest(10, TimeUnit.MILLISECONDS)?.let { paths += it.path }; url in paths }
    }

    @Test fun savingToChatWritesTheCopyThatIsShownAfterARestart() {
        launch()
        waitFor(chip("Alice"))
        bobSendsImage(bytes)
        rule.onNodeWithText("保存至聊天").performClick()
        waitFor("已保存至聊天 ✅")
        // Once saved, the button's label changes and it can no longer be pressed.
        rule.onNodeWithText("已保存").assertIsNotEnabled()
        rule.waitUntil(5000) { stored().any { it.kind == "image" } }
        val id = stored().single { it.kind == "image" }.id
        val saved = runBlocking { LocalStore(ctx).loadSavedMap() }
        // The stored map links the message id to a path relative to the app's files folder.
        assertEquals(mapOf(id to "ChatSavedImages/$id.jpg"), saved)
        assertArrayEquals(bytes, File(ctx.filesDir, "ChatSavedImages/$id.jpg").readBytes())

        // After a restart the button is disabled again, so the saved state is read back from the
        // store.
        restart()
        waitFor(hasText("已保存") and hasClickAction())
        rule.onNodeWithText("已保存").assertIsNotEnabled()
    }

    @Test fun savingToTheGalleryInsertsIntoMediaStore() {
        launch()
        waitFor(chip("Alice"))
        bobSendsImage(bytes)
        rule.onNodeWithText("下载").performClick()
        waitFor("已保存到相册 ✅")
        // Robolectric's content-resolver shadow records inserts; single() demands exactly one.
        val insert = shadowOf(ctx.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/Chat2", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test fun aFailedDownloadShowsTheFailureText() {
        launch()
        waitFor(chip("Alice"))
        // With a url the server lacks, both saving into the app and saving to the gallery must
        // report failure.
        bobSendsImage(null)
        rule.onNodeWithText("保存至聊天").performClick()
        waitFor("保存至聊天失败")
        rule.onNodeWithText("下载").performClick()
        waitFor("保存失败")
    }
}

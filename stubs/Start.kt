// Starts the app here: the chat server's stand-in, then the real MainActivity under Robolectric
// (the host) against it. Waits until the app is connected (the sidebar's online row shows the
// user), writes the screen to target/screen.png and prints what the screen shows.
// Run: mvn -B test -Dtest=Start
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.chat2android.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h640dp-land-mdpi")
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() = ChatServer().start().use {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val online = hasClickAction() and hasText("Guest-", substring = true)
        rule.waitUntil(15_000) { rule.onAllNodes(online).fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Wrote target/screen.png. The screen shows:")
        for (node in rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()) {
            val c = node.config
            val text = c.getOrNull(SemanticsProperties.Text)?.joinToString()
                ?: c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
                ?: c.getOrNull(SemanticsProperties.ContentDescription)?.let { "(${it.joinToString()})" }
            if (text != null) println("  $text")
        }
        scenario.close()
    }
}

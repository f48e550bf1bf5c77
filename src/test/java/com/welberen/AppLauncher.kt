/*
 * Starts the app end to end under Robolectric. A local update server is registered through a
 * system property before the launch, and the activity is driven until idle. Afterwards the
 * property is cleared and the server closed. Native graphics mode makes the drawn bitmap hold real
 * pixels, and the Compose root's semantics tree is walked for its texts.
 */
package com.welberen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welberen.stubs.UpdateServer
import com.welberen.util.VersionCheckerUtil
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the app through its launcher entry, lets it settle, saves a
 * picture of the screen as target/welberen-start.png and prints the texts it shows. The update
 * check asks the stand-in release host (stubs' UpdateServer), which announces the installed version.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Announces version code 0, which no installed code is below, so no update prompt covers
        // the screen.
        val server = UpdateServer(0, "1.0")
        System.setProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY, server.url)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The package's launcher intent opens the same activity a tap on the app icon would; the
        // !! fails the test if none is declared.
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { scenario ->
            rule.waitForIdle()
            Thread.sleep(500) // the update check answers on an IO thread
            // Waits again so the screen settles after the check's answer is applied.
            rule.waitForIdle()
            val png = File("target/welberen-start.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("WelbeRen started: ${activity.javaClass.simpleName}, picture in $png")
            }
            val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            println("On screen: " + visibleTexts(root, root.boundsInWindow).joinToString(" | "))
        }
        System.clearProperty(VersionCheckerUtil.UPDATE_URL_PROPERTY)
        server.close()
    }

    /**
     * Walks depth-first, so a node's own texts come before its children's. A node outside the
     * screen adds nothing itself, but its children are still visited, since a child can lie inside
     * the screen. A node with text "Home" and description "Menu" yields "Home" and "[Menu]".
     */
    private fun visibleTexts(node: SemanticsNode, screen: Rect): List<String> {
        val own = if (node.boundsInWindow.overlaps(screen)) {
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).map { "[$it]" }
        } else emptyList()
        return own + node.children.flatMap { visibleTexts(it, screen) }
    }
}

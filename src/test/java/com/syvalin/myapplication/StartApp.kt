/*
 * Runs the app once under Robolectric as a manual tool rather than as a check. It reuses openBank,
 * so a given bank goes through the same picker flow as the UI tests. It then walks the root
 * semantics node and prints each text. Finally it draws the window's decor view into a bitmap and
 * saves it.
 */
package com.syvalin.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, where Robolectric stands in for an Android device (not one of the tests):
 *   mvn -q test -Dtest=StartApp [-Dbank=path/to/bank.xlsx] [-Dpng=target/screen.png]
 * Starts MainActivity, answers its file picker with the bank if one is given, prints the texts that
 * the screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Walks the tree depth-first, parent before children. For each node it lists the content
     * description, then the editable text in brackets, then the plain texts, skipping any property
     * the node lacks.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        ) + node.children.flatMap(::texts)

    @Test
    fun start() {
        // Without -Dbank, the printout and picture show the empty start screen.
        System.getProperty("bank")?.let { rule.openBank(File(it)) }
        texts(rule.onRoot().fetchSemanticsNode()).forEach(::println)

        // NATIVE graphics mode lets view.draw paint real pixels into the bitmap, at the decor
        // view's laid-out size.
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The default path is target/screen.png relative to the working directory, and that folder
        // must exist for the stream to open.
        val png = File(System.getProperty("png") ?: "target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath}")
    }
}

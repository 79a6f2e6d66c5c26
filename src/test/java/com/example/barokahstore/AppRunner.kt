package com.example.barokahstore

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The command-line start (README): MainActivity under Robolectric, the app's host here. Each
 * argument is a step: "Label=value" types into the field with that label, any other text clicks
 * the node with that text or content description. After the start and after each step it prints
 * the texts on screen and writes target/screen-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppRunner : AppTestBase() {

    @Test
    fun run() {
        val steps = System.getProperty("app.steps").orEmpty().split("\n").filter { it.isNotEmpty() }
        show(0, "start")
        steps.forEachIndexed { i, step ->
            if ('=' in step) {
                type(step.substringBefore('='), step.substringAfter('='))
            } else {
                val nodes = rule.onAllNodes((hasText(step) or hasContentDescription(step)) and hasClickAction())
                val node = if (nodes.fetchSemanticsNodes().isEmpty()) {
                    rule.onAllNodes(hasText(step) or hasContentDescription(step)).onFirst()
                } else nodes.onFirst()
                runCatching { node.performScrollTo() }
                node.performClick()
            }
            rule.waitForIdle()
            show(i + 1, step)
        }
    }

    private fun show(n: Int, step: String) {
        println("== screen $n (after: $step) ==")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            texts(root).forEach { println("  $it") }
        }
        val file = File("target/screen-$n.png")
        file.outputStream().use {
            rule.onAllNodes(isRoot()).onLast().captureToImage().asAndroidBitmap()
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("  [screenshot: ${file.path}]")
    }

    // A closed drawer lies left of the window: its texts are not on screen.
    private fun texts(node: SemanticsNode): List<String> = if (node.boundsInRoot.right <= 0f) emptyList() else
        (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) +
            node.children.flatMap { texts(it) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("app.steps", args.joinToString("\n"))
            val result = JUnitCore.runClasses(AppRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

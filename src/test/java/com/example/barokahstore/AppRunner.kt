package com.example.barokahstore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The command-line start (README): MainActivity under Robolectric, the app's host here. Each
 * argument is a step: "Label=value" types into the field with that label, "@date=YYYY-MM-DD" sets
 * and confirms the date picker that is open, "@file=PATH" answers the file picker that the last
 * click opened, any other text clicks the node with that text or content description (the last one
 * on screen where several match, which lies on top). After the start and after each step it prints
 * the texts on screen and writes target/screen-N.png. The screen is 320dp wide: at Robolectric's
 * wider sizes a dialog that holds a text field never gets idle.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h760dp")
class AppRunner : AppTestBase() {

    @Test
    fun run() {
        val steps = System.getProperty("app.steps").orEmpty().split("\n").filter { it.isNotEmpty() }
        show(0, "start")
        steps.forEachIndexed { i, step ->
            if (step.startsWith("@date=")) {
                val (year, month, day) = step.substringAfter('=').split('-').map { it.toInt() }
                confirmDate(year, month - 1, day)
            } else if (step.startsWith("@file=")) {
                answerPicker(File(step.substringAfter('=')))
            } else if ('=' in step) {
                reveal(hasSetTextAction() and hasText(step.substringBefore('=')))
                type(step.substringBefore('='), step.substringAfter('='))
            } else {
                val matcher = hasText(step) or hasContentDescription(step)
                reveal(matcher)
                val clickable = rule.onAllNodes(matcher and hasClickAction())
                val nodes = if (clickable.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(matcher) else clickable
                // The last match outside the closed drawer is the one on top: an open menu or dialog.
                val node = nodes[nodes.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.right > 0f }.coerceAtLeast(0)]
                runCatching { node.performScrollTo() }
                node.performClick()
            }
            rule.waitForIdle()
            show(i + 1, step)
        }
    }

    // A row that a lazy list has not composed yet: the topmost list that holds it scrolls to it.
    private fun reveal(matcher: SemanticsMatcher) {
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.reversed().firstOrNull { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }

    private fun show(n: Int, step: String) {
        println("== screen $n (after: $step) ==")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            texts(root).forEach { println("  $it") }
        }
        val file = File("target/screen-$n.png")
        file.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  [screenshot: ${file.path}]")
    }

    // Draws each window as a phone shows it: the activity first, then each dialog where its gravity
    // puts it, over a dimmed screen. (captureToImage of a dialog's root copies the activity instead.)
    private fun screenshot(): Bitmap {
        val windows = WindowManagerGlobal.getInstance().windowViews
        val screen = Rect(0, 0, windows.first().width, windows.first().height)
        val bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { window ->
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            Gravity.apply(params.gravity, window.width, window.height, screen, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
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

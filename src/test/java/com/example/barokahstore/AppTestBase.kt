package com.example.barokahstore

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.barokahstore.data.DatabaseHelper
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Starts MainActivity as the app does, and leaves a fresh seeded database for the next test. The
 * screen is tall, so that the lazy lists compose every row the tests look for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
abstract class AppTestBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val db: DatabaseHelper get() = DatabaseHelper.getInstance(context)

    @After
    fun resetDatabase() {
        db.close()
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        context.deleteDatabase("barokah_store.db")
    }

    fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    // Index -1 is the last match. Scrolls the node into view first where it lies in a scrolling
    // container.
    fun click(text: String, index: Int = 0) {
        val nodes = rule.onAllNodes(hasClickAction() and hasText(text))
        val node = if (index < 0) nodes.onLast() else nodes[index]
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    fun login(username: String, password: String = username) {
        type("Username", username)
        type("Password", password)
        click("MASUK")
    }

    fun open(screen: AppScreen) {
        rule.onNodeWithContentDescription("Menu").performClick()
        // The drawer lies above the screen, so its entry is the last match.
        click(screen.title, -1)
    }

    fun pickDate(description: String, year: Int, month: Int, day: Int) {
        rule.onNodeWithContentDescription(description).performClick()
        confirmDate(year, month, day)
    }

    // Sets and confirms the date picker that is open; the month counts from 0, as in DatePickerDialog.
    fun confirmDate(year: Int, month: Int, day: Int) {
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
    }

    // Answers the system picker that the last click opened with the given file.
    fun answerPicker(file: File) {
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    fun sell(userId: Int, barcode: String, qty: Int, paymentType: String = "cash", customer: String? = null, pay: Double = 1_000_000.0): String =
        db.saveTransaction(userId, listOf(db.getProductByBarcode(barcode)!! to qty), 0.0, paymentType, customer, null, pay).second

    fun seeText(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring = substring).assertExists()
}

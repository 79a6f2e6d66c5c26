package com.example.barokahstore

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.barokahstore.data.DatabaseHelper
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity as the app does, and leaves a fresh seeded database for the next test. */
@RunWith(RobolectricTestRunner::class)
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

    fun click(text: String) = rule.onNode(hasClickAction() and hasText(text)).performClick()

    fun login(username: String, password: String = username) {
        type("Username", username)
        type("Password", password)
        click("MASUK")
    }

    fun open(screen: AppScreen) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNode(hasClickAction() and hasText(screen.title)).performScrollTo().performClick()
        rule.waitForIdle()
    }

    fun seeText(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring = substring).assertExists()
}

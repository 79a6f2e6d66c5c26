/*
 * Checks login and the side menu through the activity: blank and wrong logins are refused, logout
 * returns to the MASUK button, and the menu reaches every AppScreen entry. A second class swaps
 * the content for MainNavigation.
 */
package com.example.barokahstore

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class AppTest : AppTestBase() {

    @Test
    fun loginRefusesBlankAndWrongThenLogsInAndOut() {
        click("MASUK")
        seeText("Username dan password harus diisi!")
        login("admin", "salah")
        seeText("Username atau password salah!")
        login("admin")
        // !hasClickAction picks the screen title over the clickable menu entry with the same text.
        rule.onNode(hasText("Dashboard") and !hasClickAction()).assertIsDisplayed()
        rule.onNodeWithContentDescription("Menu").performClick()
        seeText("Administrator")
        click("Keluar")
        seeText("MASUK")
    }

    @Test
    fun menuReachesEveryScreenAndShowsItsTitle() {
        login("kasir")
        for (screen in AppScreen.entries) {
            open(screen)
            rule.onNode(hasText(screen.title) and !hasClickAction()).assertIsDisplayed()
        }
    }
}

class MainNavigationTest : AppTestBase() {
    @Test
    fun mainScreenListsTheRepositoryItems() {
        // setContent must run on the UI thread; it replaces the activity's UI before the
        // assertion.
        rule.runOnUiThread { rule.activity.setContent { MainNavigation() } }
        rule.onNodeWithText("Android").assertIsDisplayed()
    }
}

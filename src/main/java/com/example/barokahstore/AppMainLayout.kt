/*
 * Shows the login screen until a user logs in, then hosts one app screen at a time inside a
 * navigation drawer. currentUser holds the logged-in User. LoginScreen's callback sets it, and the
 * next recomposition builds the drawer layout instead. Drawer entries set the selected screen and
 * close the drawer through a coroutine. The Scaffold body then uses a when over AppScreen to pick
 * the matching screen, passing each the same dbHelper and user. Choosing "Keluar" clears
 * currentUser, which brings back the login screen.
 */
package com.example.barokahstore

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.User
import com.example.barokahstore.ui.screens.AbsensiScreen
import com.example.barokahstore.ui.screens.DashboardScreen
import com.example.barokahstore.ui.screens.HistoryScreen
import com.example.barokahstore.ui.screens.KasirScreen
import com.example.barokahstore.ui.screens.LaporanScreen
import com.example.barokahstore.ui.screens.LoginScreen
import com.example.barokahstore.ui.screens.PengaturanScreen
import com.example.barokahstore.ui.screens.PiutangScreen
import com.example.barokahstore.ui.screens.StokScreen
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppMainLayout(dbHelper: DatabaseHelper) {
    // Held with plain remember. Null means no one is logged in.
    var currentUser by remember { mutableStateOf<User?>(null) }
    // Copied into a local val so the non-null smart cast holds for the rest of the function, which
    // a delegated var cannot give.
    val user = currentUser
    if (user == null) {
        LoginScreen(dbHelper = dbHelper, onLoginSuccess = { currentUser = it })
        // The early return keeps the saved screen name, drawer state and scope out of composition
        // until someone logs in.
        return
    }

    // Kept by the enum name, as AppScreen asks; a new login starts again at Dashboard.
    var currentScreenName by rememberSaveable { mutableStateOf(AppScreen.Dashboard.name) }
    // valueOf throws for a name that is not an AppScreen entry. The saved value is only ever set
    // from AppScreen.Dashboard.name or screen.name.
    val currentScreen = AppScreen.valueOf(currentScreenName)
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing the drawer are suspend calls, so click handlers launch them in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            // Scrolls, so that every entry and "Keluar" stay reachable on a short screen.
            ModalDrawerSheet(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = user.name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(text = user.role, color = Color.Gray, fontSize = 12.sp)
                }
                HorizontalDivider()
                // One entry per AppScreen value, in declaration order. Only the entry equal to
                // currentScreen is marked selected.
                AppScreen.entries.forEach { screen ->
                    NavigationDrawerItem(
                        icon = { Icon(imageVector = screen.icon, contentDescription = null) },
                        label = { Text(screen.title) },
                        selected = screen == currentScreen,
                        onClick = {
                            currentScreenName = screen.name
                            scope.launch { drawerState.close() }
                        }
                    )
                }
                HorizontalDivider()
                // Logout only clears currentUser and is never shown as selected. The next
                // recomposition takes the early-return path to LoginScreen.
                NavigationDrawerItem(
                    icon = { Icon(imageVector = Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
                    label = { Text("Keluar") },
                    selected = false,
                    onClick = { currentUser = null }
                )
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(currentScreen.title) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(imageVector = Icons.Default.Menu, contentDescription = "Menu")
                        }
                    }
                )
            }
        ) { innerPadding ->
            Box(modifier = Modifier.padding(innerPadding)) {
                // The when covers every AppScreen value, so a new enum entry needs its own branch
                // here.
                when (currentScreen) {
                    AppScreen.Dashboard -> DashboardScreen(dbHelper, user)
                    AppScreen.Kasir -> KasirScreen(dbHelper, user)
                    AppScreen.Stok -> StokScreen(dbHelper, user)
                    AppScreen.Piutang -> PiutangScreen(dbHelper, user)
                    AppScreen.History -> HistoryScreen(dbHelper, user)
                    AppScreen.Absensi -> AbsensiScreen(dbHelper, user)
                    AppScreen.Laporan -> LaporanScreen(dbHelper, user)
                    AppScreen.Pengaturan -> PengaturanScreen(dbHelper, user)
                }
            }
        }
    }
}

/*
 * The bar keeps no state: selection is worked out again from currentScreen on every recomposition,
 * and a tap only reports the item's screen through onNavigate.
 */
package com.tellatix.security.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import com.tellatix.security.ui.screens.LicenseLabelContent
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.textSecondary

/**
 * The bottom bar: one item per entry of navItems, the current screen's highlighted.
 */
@Composable
fun MainBottomBar(currentScreen: NavScreen, navItems: List<BottomNavItem>, onNavigate: (NavScreen) -> Unit) {
    NavigationBar(containerColor = surfaceDark) {
        navItems.forEach { item ->
            val isSel = currentScreen == item.screen
            // The icon has no content description, and its tint follows selection; the label is a
            // LicenseLabelContent built with the selection and text and invoked at once.
            NavigationBarItem(
                selected = isSel,
                onClick = { onNavigate(item.screen) },
                icon = { Icon(item.icon, contentDescription = null, tint = if (isSel) primaryEmerald else textSecondary) },
                label = { LicenseLabelContent(isSel, item.label)() }
            )
        }
    }
}

/*
 * Pairs a navigation destination with the label text and vector icon shown for it.
 */
package com.tellatix.security.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(val screen: NavScreen, val label: String, val icon: ImageVector)

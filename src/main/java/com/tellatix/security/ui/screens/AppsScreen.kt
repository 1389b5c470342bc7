/*
 * Renders the list it is given and keeps no state or scan of its own; back and taps are only
 * reported through onNavigate and onAnalyzeApp, so what happens next is up to the caller.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.ui.NavScreen
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.textSecondary

/** Every installed app with its risk verdict; tapping one asks for its analysis. */
@Composable
fun AppsScreen(
    apps: List<ScannedItem>,
    onNavigate: (NavScreen) -> Unit,
    onAnalyzeApp: (ScannedItem) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(backgroundDark).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Back asks the caller for HOME instead of popping a stack.
            IconButton(onClick = { onNavigate(NavScreen.HOME) }) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
            Column {
                Text("INSTALLED APPS", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The count is apps.size, so 42 items read "42 app(s) audited", and the line shows
                // even for an empty list.
                Text("${apps.size} app(s) audited • tap one for analysis", color = textSecondary, fontSize = 12.sp)
            }
        }

        // Only visible rows are composed, so a long app list stays cheap to draw.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by packageName so their state follows the app when the order changes;
            // lazy list keys must be unique, so the list may not hold one package twice.
            items(apps, key = { it.packageName }) { app ->
                Surface(
                    onClick = { onAnalyzeApp(app) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = surfaceDark,
                    border = BorderStroke(1.dp, Color(0xFF1F2937))
                ) {
                    // The card body comes from AppItemContent; the Surface makes the whole card
                    // the tap target.
                    AppItemContent(app)
                }
            }
        }
    }
}

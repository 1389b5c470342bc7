/*
 * Lists the threats of a finished scan and routes the user's choice for each one back to the
 * caller. ScanResultsItemContent builds the per-row content once from the list and two callbacks,
 * and the LazyColumn draws each index through it. Quarantine passes the item straight through.
 * Uninstall arrives as a package name, which is mapped back to the first threat with that name
 * before onAnalyzeApp receives it. An empty list shows a single notice card instead of the list.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.textSecondary

/**
 * The threats of the last scan, one card each. Quarantine goes to onStartRemediation; uninstall
 * hands the threat with that package to onAnalyzeApp, which offers the uninstall, and so does a tap
 * on the row.
 */
@Composable
fun ScanResultsScreen(
    threats: List<ScannedItem>,
    onBack: () -> Unit,
    onStartRemediation: (ScannedItem) -> Unit,
    onAnalyzeApp: (ScannedItem) -> Unit
) {
    // Rebuilt on each recomposition from the current threats. The uninstall lambda maps a package
    // name back to a threat with firstOrNull: an unknown name does nothing, and when two threats
    // share a package the earlier one is passed on.
    val itemContent = ScanResultsItemContent(
        threats,
        onQuarantineFile = onStartRemediation,
        onUninstallApp = { pkg -> threats.firstOrNull { it.packageName == pkg }?.let(onAnalyzeApp) }
    )
    Column(
        modifier = Modifier.fillMaxSize().background(backgroundDark).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
            Column {
                Text("SCAN RESULTS", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The count is the raw list size, so an empty result reads "0 threat(s) detected"
                // above the notice card.
                Text("${threats.size} threat(s) detected", color = textSecondary, fontSize = 12.sp)
            }
        }

        if (threats.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = surfaceDark,
                border = BorderStroke(1.dp, primaryEmerald.copy(alpha = 0.4f))
            ) {
                Text("No threats were found. Your device is clean.", modifier = Modifier.padding(18.dp), color = primaryEmerald, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // ScanResultsItemKey is given packageName as the key selector, and Compose requires
            // keys within one lazy list to be unique, so the threats passed in must have distinct
            // package names.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(
                    count = threats.size,
                    key = ScanResultsItemKey({ it.packageName }, threats),
                    contentType = ScanResultsItemContentType(NullItemContentType, threats)
                ) { index ->
                    val itemScope = this
                    // A tap on the row, like its Uninstall button, opens the threat's analysis.
                    Box(Modifier.clickable { onAnalyzeApp(threats[index]) }) { itemContent.invoke(itemScope, index) }
                }
            }
        }
    }
}

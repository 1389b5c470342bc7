/*
 * Renders the CVE list and the sync control it is given; the sync itself and the isSyncing flag
 * belong to the caller. The only local state is which card is open, held by id and shared with
 * CveItemContent. The lazy list draws through helper objects for key, content type and body, all
 * built over the same cves list.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textSecondary

/**
 * The known Android CVEs, one expandable card each, and a button that syncs the threat
 * intelligence; while isSyncing the button shows progress and cannot be pressed again.
 */
@Composable
fun CveCenterScreen(
    cves: List<CveEntity>,
    onBack: () -> Unit,
    onSyncThreats: () -> Unit,
    isSyncing: Boolean
) {
    // At most one card is open at a time; see CveItemContent.
    val expandedCveId = remember { mutableStateOf<String?>(null) }
    // Rebuilt on each recomposition with the current list and the shared expanded id, so item
    // bodies always index the same list the count comes from.
    val itemContent = CveItemContent(cves, expandedCveId)
    Column(
        modifier = Modifier.fillMaxSize().background(backgroundDark).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
            Column {
                Text("CVE CENTER", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("${cves.size} known Android vulnerabilities", color = textSecondary, fontSize = 12.sp)
            }
        }

        // Disabled while isSyncing, so repeated taps cannot start another sync before the caller
        // clears the flag.
        Button(
            onClick = onSyncThreats,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSyncing,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = surfaceElevated, contentColor = primaryEmerald)
        ) {
            // The button content swaps between a spinner with SYNCING... and the plain label.
            if (isSyncing) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = primaryEmerald, strokeWidth = 2.dp)
                Text("SYNCING...", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            } else {
                Text("SYNC THREAT INTEL", fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // count, key and contentType all read cves, so index i is the same entry for each. The
            // key is the cveId cast from the item, so ids must be unique, and rows keep their
            // place when a sync reorders the list. itemContent is called with the item scope as
            // receiver and the index.
            items(
                count = cves.size,
                key = CveItemKey({ (it as CveEntity).cveId }, cves),
                contentType = CveItemContentType(NullItemContentType, cves)
            ) { index -> itemContent(this, index) }
        }
    }
}

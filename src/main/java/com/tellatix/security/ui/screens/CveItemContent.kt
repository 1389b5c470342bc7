/*
 * Draws one card of a CVE list. A shared MutableState holds the single expanded cveId, so opening
 * one card collapses whichever card was open. invoke looks up the entity by list index, works out
 * whether it is expanded and passes both to CveCardContent.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.ui.theme.PrimaryEmerald
import com.tellatix.security.ui.theme.SurfaceDark

class CveItemContent(
    private val items: List<CveEntity>,
    private val expandedCveId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val cve = items[index]
        // A null state matches no card, so every card stays collapsed.
        val isExpanded = expandedCveId.value == cve.cveId
        Surface(
            // Tapping a row toggles whether it is the expanded one
            modifier = Modifier.fillMaxWidth().clickable { expandedCveId.value = if (isExpanded) null else cve.cveId },
            shape = RoundedCornerShape(12.dp),
            color = SurfaceDark,
            border = BorderStroke(1.dp, if (isExpanded) PrimaryEmerald.copy(alpha = 0.5f) else Color(0xFF1F2937)),
        ) {
            CveCardContent(cve, isExpanded)
        }
    }
}

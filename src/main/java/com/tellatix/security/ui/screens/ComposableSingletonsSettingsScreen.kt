/*
 * Holds composable lambdas as single shared instances, so the settings screen can pass the same
 * lambda object to a slot on every recomposition instead of allocating a new one. Most entries
 * only forward to a composable defined elsewhere. The footer builds its layout inline: the logo
 * lambda sits inside a white rounded surface, above a centered block of credit text and a link
 * row.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellatix.security.ui.theme.AccentCyan
import com.tellatix.security.ui.theme.TextSecondary

/**
 * Being an object, each property is created once, on first access, and then shared by every
 * caller.
 */
internal object ComposableSingletonsSettingsScreen {
  val licenseKeyPlaceholder: @Composable () -> Unit = {
    LicenseKeyPlaceholder()
  }

  /**
   * The RowScope receiver lets this label and the next two be handed directly to slots whose
   * content runs inside a row, such as a button's content.
   */
  val activateKeyButtonLabel: @Composable RowScope.() -> Unit = {
    ActivateKeyButtonLabel()
  }

  val renewButtonLabel: @Composable RowScope.() -> Unit = {
    RenewButtonLabel()
  }

  val checkUpdatesButtonLabel: @Composable RowScope.() -> Unit = {
    CheckUpdatesButtonLabel()
  }

  val footerLogoPlaceholder: @Composable () -> Unit = {
    FooterLogoPlaceholder()
  }

  // Footer with the developer credit, copyright line and page link
  val footer: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // This reads footerLogoPlaceholder only when the footer composes, not while the object
      // initializes, so the declaration order here does not matter.
      Surface(modifier = Modifier.padding(horizontal = 8.dp), shape = RoundedCornerShape(10.dp), color = Color.White, content = ComposableSingletonsSettingsScreen.footerLogoPlaceholder)
      // The 4.dp spacing keeps the credit lines closer together than the 10.dp gap that separates
      // this block from the logo surface.
      Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = "Developed & Engineered by ACME STUDIO", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = null, modifier = Modifier)
        Text(text = "\u00a9 2026 ACME STUDIO. All rights reserved.", color = TextSecondary, fontSize = 11.sp, fontWeight = null, textAlign = null, modifier = Modifier)
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          // With a null content description, the icon is treated as decorative, and the text
          // beside it describes the row.
          Icon(imageVector = Icons.Default.OpenInBrowser, contentDescription = null, modifier = Modifier.size(14.dp), tint = AccentCyan)
          Text(text = "Tap to visit acmestudio.example", color = AccentCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = null, modifier = Modifier)
        }
      }
    }
  }
}

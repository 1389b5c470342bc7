/*
 * Carries one permission's display name, description, risk rating and the reason it is risky.
 */
package com.tellatix.security.engine

data class PermissionExplanation(
    val permission: String,
    val friendlyName: String,
    val description: String,
    val risk: PermissionRisk,
    val whyRisky: String
)

/*
 * Lists eleven screen identifiers; declaration order fixes each constant's ordinal.
 */
package com.tellatix.security.ui

enum class NavScreen {
    HOME,
    SCAN,
    SCAN_RESULTS,
    APPS,
    PRIVACY,
    DEVICE_SECURITY,
    NETWORK_GUARD,
    LICENSE,
    SECURITY_AI,
    CVE_CENTER,
    SETTINGS
}

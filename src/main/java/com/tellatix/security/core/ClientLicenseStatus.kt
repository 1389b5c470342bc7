/*
 * Stored by constant name and read back with valueOf, so renaming a constant breaks saved state.
 */
package com.tellatix.security.core

/**
 * License state of this installation: ACTIVE once a key has been activated on it, UNLICENSED before.
 */
enum class ClientLicenseStatus {
    ACTIVE,
    UNLICENSED
}

/*
 * Names the four kinds of scan a ScanReport can record.
 */
package com.tellatix.security.engine

enum class ScanType {
    QUICK_SCAN,
    FULL_SCAN,
    APK_SCAN,
    FILE_SCAN
}

/*
 * Lists the five kinds under which a security indicator can be grouped.
 */
package com.tellatix.security.engine

/**
 * Security Indicator Categories
 */
enum class IndicatorCategory {
    PERMISSION,
    COMPONENT,
    BEHAVIOR,
    CERTIFICATE,
    OBSOLESCENCE
}

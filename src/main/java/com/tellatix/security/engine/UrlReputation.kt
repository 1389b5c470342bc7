package com.tellatix.security.engine

/**
 * Unlike category, providerName has no default, so every result names its provider.
 */
data class UrlReputation(
    val url: String,
    val isMalicious: Boolean,
    val category: String? = null,
    val providerName: String
)

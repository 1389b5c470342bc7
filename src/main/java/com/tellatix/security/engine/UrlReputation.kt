package com.tellatix.security.engine

/**
 * Unlike threatCategory, sourceName has no default, so every result names its provider.
 */
data class UrlReputation(
    val url: String,
    val isPhishing: Boolean,
    val threatCategory: String? = null,
    val sourceName: String
)

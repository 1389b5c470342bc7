package com.tellatix.security.ui.screens

// Default per-item value for the lazy list: every item maps to null.
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}

/*
 * A content-type function that ignores its item and always returns null.
 */
package com.tellatix.security.ui.screens

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}

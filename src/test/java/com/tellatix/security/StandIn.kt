/*
 * Tests call up() before anything reads the URL settings, and the server starts at most once per
 * test JVM.
 */
package com.tellatix.security

import stubs.StandInServer

/** Starts the outside services' stand-in once and points the app's three base URL settings at it. */
object StandIn {
    /**
     * lazy runs the block once and is synchronized by default, so the properties are set before
     * any caller receives the URL.
     */
    val baseUrl: String by lazy {
        StandInServer.start().also { url ->
            listOf("threat.update.url", "license.portal.url", "link.check.url").forEach { System.setProperty(it, url) }
        }
    }

    fun up() = baseUrl
}

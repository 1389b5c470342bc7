/*
 * Holds one matched heuristic with its identifier, text, risk points and severity label.
 */
package com.tellatix.security.engine

data class HeuristicFinding(
    val indicatorId: String,
    val title: String,
    val description: String,
    val riskPoints: Int,
    val severity: String // LOW, MEDIUM, HIGH, CRITICAL
)

/*
 * Groups a plain-language summary, a list of technical points, a risk factor and a recommended
 * action.
 */
package com.tellatix.security.features

data class AiExplanation(
    val summary: String,
    val technicalBreakdown: List<String>,
    val riskFactor: String,
    val recommendedAction: String
)

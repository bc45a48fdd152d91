package com.syvavex.base.ladder.model.standings.model

/**
 * Equality and hashCode compare all five properties, ReportTime included.
 */
data class FormerNumberOnes(
    val GameID: String,
    val Spot: String,
    val Name: String,
    val UserID: String,
    val ReportTime: String
)

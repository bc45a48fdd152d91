/*
 * isWinner is a required Int; every other field is a nullable string.
 */
package com.syvavex.base.data.model.graphicalReport

data class GraphicalReportPlayerDescription (
    val id: String?,
    val isWinner: Int,
    val posStart: String?,
    val posFinish: String?,
    val name: String?
)

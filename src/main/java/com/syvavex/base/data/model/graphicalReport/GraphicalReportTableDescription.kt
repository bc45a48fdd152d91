/*
 * Groups nullable date and event strings with a required list of player descriptions.
 */
package com.syvavex.base.data.model.graphicalReport

data class GraphicalReportTableDescription (
    val date: String?,
    val event_type: String?,
    val event: String?,
    val players: List<GraphicalReportPlayerDescription>
)

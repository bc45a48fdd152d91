/*
 * Wraps the report response as a required list of table descriptions.
 */
package com.syvavex.base.data.model.graphicalReport

data class ResponseGraphicalReport(
    val table: List<GraphicalReportTableDescription>
    )

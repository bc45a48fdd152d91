/*
 * Carries six mutable string fields, none nullable, so each must be supplied.
 */
package com.syvavex.base.data.model.graphicalReport

data class GraphicalReportFilterModel(
    var yyf: String,
    var mmf: String,
    var ddf: String,
    var yyt: String,
    var mmt: String,
    var ddt: String
)

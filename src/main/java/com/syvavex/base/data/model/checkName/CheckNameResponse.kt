package com.syvavex.base.data.model.checkName

/**
 * Data class representing the response from check name API
 * @property code Response code
 * @property descr Description or status message
 */
data class CheckNameResponse(
    val code: Int? = null,
    val descr: String? = null
)

/*
 * Response holding a nullable code and descr, both defaulting to null.
 */
package com.syvavex.base.data.model.changeLogin

data class ChangeLoginResponse(
    val code: Int? = null,
    val descr: String? = null
)

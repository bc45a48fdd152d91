/*
 * Response carrying a single nullable code field that defaults to null.
 */
package com.syvavex.base.data.model.changeName

data class ChangeNameResponse(
    val code: Int? = null
)

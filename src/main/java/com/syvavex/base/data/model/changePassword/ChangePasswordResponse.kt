/*
 * Response carrying a nullable code and descr, both defaulting to null.
 */
package com.syvavex.base.data.model.changePassword

data class ChangePasswordResponse(
    val code: Int? = null,
    val descr: String? = null
)

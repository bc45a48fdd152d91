/*
 * Request with optional firstname and lastname plus a required `do` value.
 */
package com.syvavex.base.data.model.changeName

data class ChangeNameRequest(
    val firstname: String? = null,
    val lastname: String? = null,
    val `do`: String
)

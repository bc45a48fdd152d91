package com.syvavex.base.data.model.fullSignUp

/**
 * Data class for full sign up response
 * @property code The response code
 */
data class FullSignUpResponse(
    val code: Int? = null
)

/*
 * Bundles the values sent for a registration call.
 */
package com.syvavex.base.data.model.registration

/**
 * Only `do` has no default, so every caller must pass it; the backticks let the Kotlin keyword
 * serve as a property name.
 */
data class RegistrationRequest(
    val usr: String? = null,
    val sid: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val newusr: String? = null,
    val password: String? = null,
    val `do`: String,
    val token: String? = null,
    val name: String? = null
)

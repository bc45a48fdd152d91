/*
 * Request holding a required `do` value and optional old and new passwords.
 */
package com.syvavex.base.data.model.changePassword

data class ChangePasswordRequest(
    val `do`: String,
    val oldPassword: String? = null,
    val newPassword: String? = null
)

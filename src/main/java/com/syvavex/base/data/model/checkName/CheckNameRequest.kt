package com.syvavex.base.data.model.checkName

/**
 * Data class for check name request
 * @property do The action to perform
 * @property name The name to check for availability
 */
data class CheckNameRequest(
    val `do`: String,
    val name: String? = null
)

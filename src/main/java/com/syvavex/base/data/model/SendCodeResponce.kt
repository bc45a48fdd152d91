/*
 * Pairs a nullable numeric code with desct text; both default to null.
 */
package com.syvavex.base.data.model

data class SendCodeResponce(
    val code: Int? = null,
    val desct: String? = null
)

/*
 * Every field defaults to null, so any subset can be set; username and session stay mutable after
 * construction.
 */
package com.syvavex.base.data.model.contactUs

import java.io.File

data class ContactUsRequest(
    var username: String? = null,
    var session: String? = null,
    val issue: String? = null,
    val name: String? = null,
    val email: String? = null,
    val category: String? = null,
    val yourComments: String? = null,
    val key: String? = null,
    val log: File? = null
)

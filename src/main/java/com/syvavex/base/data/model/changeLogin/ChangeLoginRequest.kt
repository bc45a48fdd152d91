/*
 * Request payload; usr and sid default to HTTPClient.instance's user and session when each
 * instance is built.
 */
package com.syvavex.base.data.model.changeLogin

import com.syvavex.base.httpserver.HTTPClient

data class ChangeLoginRequest(
    val usr: String? = HTTPClient.instance.user,
    val sid: String? = HTTPClient.instance.session,
    val newLogin: String? = null,
    val `do`: String,
    val id: String? = null
)

/*
 * Passes the log-in request unchanged to the web API's log-in call; the callback gets the answer
 * or the error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.login.LoginRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.ApiService

class LoginInteractor(private val api: ApiService) {
    fun login(request: LoginRequest, callback: (LoginResponse?, Throwable?) -> Unit) =
        api.login(request).deliver(callback)
}

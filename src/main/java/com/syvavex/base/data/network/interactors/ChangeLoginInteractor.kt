/*
 * Hands a log-in change request to the web API unchanged; the callback gets the answer's body, or
 * null and the error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.changeLogin.ChangeLoginRequest
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.network.ApiService

class ChangeLoginInteractor(private val api: ApiService) {
    fun changeLogin(request: ChangeLoginRequest, callback: (ChangeLoginResponse?, Throwable?) -> Unit) =
        api.changeLogin(request).deliver(callback)
}

/*
 * Posts the given field map unchanged to the web API's full sign-up call and reports its answer or
 * error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.fullSignUp.FullSignUpResponse
import com.syvavex.base.data.network.ApiService

class FullSignUpInteractor(private val api: ApiService) {
    fun fullSignUp(request: Map<String, String>, callback: (FullSignUpResponse?, Throwable?) -> Unit) =
        api.fullSignUp(request).deliver(callback)
}

/*
 * Both methods pass their request unchanged to the same sign-up confirmation call, so the server
 * acts only on the request's contents; each callback gets the answer or the error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.SendCodeResponce
import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.network.ApiService

class ConfirmSignupInteractor(private val api: ApiService) {
    fun sendCode(request: RegistrationRequest, callback: (SendCodeResponce?, Throwable?) -> Unit) =
        api.signupConfirmation(request).deliver(callback)

    fun confirm(request: RegistrationRequest, callback: (SendCodeResponce?, Throwable?) -> Unit) =
        api.signupConfirmation(request).deliver(callback)
}

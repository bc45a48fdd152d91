/*
 * Both methods send their request unchanged to the same registration call, so they differ only in
 * the request the caller builds; each reports the answer or the error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.model.registration.RegistrationResponse
import com.syvavex.base.data.network.ApiService

class RegistrationInteractor(private val api: ApiService) {
    fun registration(request: RegistrationRequest, callback: (RegistrationResponse?, Throwable?) -> Unit) =
        api.registration(request).deliver(callback)

    fun setPhoneTask(request: RegistrationRequest, callback: (RegistrationResponse?, Throwable?) -> Unit) =
        api.registration(request).deliver(callback)
}

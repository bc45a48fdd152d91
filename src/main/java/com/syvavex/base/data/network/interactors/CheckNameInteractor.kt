/*
 * Sends a name-check request to the web API unchanged; the callback gets the parsed answer, or
 * null with the error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.checkName.CheckNameRequest
import com.syvavex.base.data.model.checkName.CheckNameResponse
import com.syvavex.base.data.network.ApiService

class CheckNameInteractor(private val api: ApiService) {
    fun checkAvailableName(request: CheckNameRequest, callback: (CheckNameResponse?, Throwable?) -> Unit) =
        api.checkName(request).deliver(callback)
}

/*
 * Sends the mode request to the web API as given; the callback gets the parsed ModeResponse or the
 * error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.mode.ModeRequest
import com.syvavex.base.data.model.mode.ModeResponse
import com.syvavex.base.data.network.ApiService

class ModeInteractor(private val api: ApiService) {
    fun getMode(request: ModeRequest, callback: (ModeResponse?, Throwable?) -> Unit) =
        api.mode(request).deliver(callback)
}

/*
 * Builds one form part for each field of the request that is set, adds the log as a file part, and
 * posts all of them in a single call.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.contactUs.ContactUsRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.ApiService
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/** Sends the contact form as a multipart form, with the log file when there is one. */
class ContactUsInteractor(private val api: ApiService) {
    fun contactUs(request: ContactUsRequest, callback: (LoginResponse?, Throwable?) -> Unit) {
        val text = MediaType.parse("text/plain")
        val fields = linkedMapOf(
            "do" to "contact_us", "username" to request.username, "session" to request.session,
            "issue" to request.issue, "name" to request.name, "email" to request.email,
            "category" to request.category, "yourComments" to request.yourComments, "key" to request.key
        )
        // Null fields are dropped, so the !! below cannot fail, and the linked map keeps the parts
        // in the listed order. For example, a request without an email gives eight text parts.
        val parts = fields.filterValues { it != null }.map { (name, value) ->
            MultipartBody.Part.createFormData(name, value!!)
        }.toMutableList()
        request.log?.let {
            // The part is named log, carries the file's own name as its filename and types its
            // contents as text/plain.
            parts.add(MultipartBody.Part.createFormData("log", it.name, RequestBody.create(text, it)))
        }
        api.contactUs(parts).deliver(callback)
    }
}
